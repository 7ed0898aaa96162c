/*
 * Declares invalidate; GalleryRepository implements it by dropping its cached resource list.
 */
package app.media.gallery

interface Invalidatable {
    fun invalidate()
}
