/*
 * Maps integer ids to spread modes; fromId throws on unknown ids.
 */
package app.effects

enum class SpreadMode(val id: Int) {
    SPREAD(0),
    SPREAD_INSIDE(1),
    PACKED(2);

    companion object {
        fun fromId(id: Int): SpreadMode {
            return values().first { it.id == id }
        }
    }
}
