/*
 * An abstract ViewModel base with no members beyond ViewModel itself.
 */
package app.effects

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel()
