/*
 * Supplies the ordered list of names used to sort effects by name.
 */
package app.media.gallery

interface EffectOrderProvider {

    fun provide(): List<String>
}
