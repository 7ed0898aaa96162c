/*
 * Maps the integer status codes 1 and 2 to generation states.
 */
package tallarel

enum class GenerationStatus(val code: Int) {
    IN_PROGRESS(1),
    DONE(2);

    companion object {
        fun fromCode(code: Int): GenerationStatus {
            // Any other code throws NoSuchElementException from first.
            return GenerationStatus.values().first { it.code == code }
        }
    }
}
