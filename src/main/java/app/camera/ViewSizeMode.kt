package app.camera

/**
 * Screen view size change modes
 */

enum class ViewSizeMode {

    /**
     * Screen view size is constant
     */
    FIXED,

    /**
     * The counterpart to FIXED; getDefault never returns it.
     */
    ADAPTIVE;

    companion object {
        /**
         * Lets Java callers use ViewSizeMode.getDefault() without the Companion.
         */
        @JvmStatic
        fun getDefault(): ViewSizeMode = FIXED
    }
}
