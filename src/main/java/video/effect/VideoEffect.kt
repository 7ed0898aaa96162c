/*
 * Pairs an effect's implementing class with its resource identifier; equals and hashCode both use
 * exactly these two fields, so two entries are equal only when class and identifier both match.
 */
package video.effect

class VideoEffect<T>(
        val clazz: Class<T>,
        val resourceIdentifier: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoEffect<*>) return false

        if (clazz != other.clazz) return false
        if (resourceIdentifier != other.resourceIdentifier) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clazz.hashCode()
        result = 31 * result + resourceIdentifier.hashCode()
        return result
    }

    override fun toString(): String {
        return "VideoEffect(clazz=$clazz, resourceIdentifier=$resourceIdentifier)"
    }
}
