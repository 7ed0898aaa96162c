/*
 * Declares a bodiless generic class that implements d_2 with type arguments y_2 and a_2.
 */
package app.lifecycle.store

import androidx.lifecycle.y_2
import co.d_2
import ys.a_2

class ViewModelStoreFactory<T> : d_2<y_2, a_2>
