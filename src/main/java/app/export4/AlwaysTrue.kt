/*
 * A Validatable whose check passes for every instance, unconditionally.
 */
package app.export4

import app.media.gallery.Validatable

class AlwaysTrue : Validatable {
    override fun isValid(): Boolean = true
}
