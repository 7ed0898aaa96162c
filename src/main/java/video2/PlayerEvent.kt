/*
 * Models what a player reports through its listener's onEvent as a sealed hierarchy: an empty
 * event, five error kinds, and an effect message tied to an effect UUID.
 */
package video2

import java.util.UUID

sealed class PlayerEvent {

    object EmptyEvent : PlayerEvent()

    /**
     * Because ErrorEvent is sealed, a when over its five subtypes needs no else branch; each
     * subtype carries a code name and an optional message.
     */
    sealed class ErrorEvent : PlayerEvent() {
        data class Remote(
            val codeName: String,
            val msg: String?
        ) : ErrorEvent()

        data class Renderer(
            val codeName: String,
            val msg: String?
        ) : ErrorEvent()

        data class Other(
            val codeName: String,
            val msg: String?
        ) : ErrorEvent()

        data class Source(
            val codeName: String,
            val msg: String?
        ) : ErrorEvent()

        data class Unexpected(
            val codeName: String,
            val msg: String?
        ) : ErrorEvent()
    }

    /**
     * @property effectId - Id of corresponding effect
     * @property msg - Info message
     */
    data class Effects(val effectId: UUID, val msg: String?) : PlayerEvent()
}
