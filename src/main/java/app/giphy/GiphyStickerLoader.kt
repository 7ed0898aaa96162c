/*
 * Fetches sticker search results and sticker files from apiGiphy and converts them into editor
 * types. searchEffects picks the trending or search call based on whether the query is empty, then
 * passes the response to mapResponse, which applies mapGif and mapPagination. Both remote calls
 * turn the three caught failure types into EditorError values.
 */
package app.giphy

import app.editor.Sticker as StickerItem
import app.editor.StickerPaginationResult
import app.editor.EffectSearchResult as StickerSearchResult
import app.editor2.EditorError
import app.editor2.EffectRemoteSource
import retrofit2.HttpException as LoadingStatus
import app.net.legacy.NetworkUnavailableException
import com.fenriro.sdk.veui.data.stickers.StickerGifDTO
import com.fenriro.sdk.veui.data.stickers.StickerPaginationDTO
import com.fenriro.sdk.veui.data.stickers.StickerResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class GiphyStickerLoader internal constructor(
    private val apiGiphy: GiphyStickerApi,
    private val giphyRating: String
) : EffectRemoteSource {

    override suspend fun searchEffects(query: String, offset: Int): StickerSearchResult {
        val response = try {
            // An empty query requests trending stickers at the given offset instead of running a
            // search.
            if (query.isEmpty()) {
                apiGiphy
                    .getTrending(offset, giphyRating)
            } else {
                apiGiphy
                    .search(query, offset, giphyRating)
            }
        } catch (e: NetworkUnavailableException) {
            throw EditorError.Invalid
        } catch (e: IOException) {
            throw EditorError.Unknown
        } catch (e: LoadingStatus) {
            throw EditorError.Canceled
        }
        return mapResponse(response)
    }

    override suspend fun downloadFile(destinationFile: File, url: String) {
        val response= try {
            apiGiphy.downloadFile(url)
        } catch (e: NetworkUnavailableException) {
            throw EditorError.Invalid
        } catch (e: IOException) {
            throw EditorError.Unknown
        } catch (e: LoadingStatus) {
            throw EditorError.Canceled
        }

        // Failures while writing the file are reported as Unknown
        response.let {
            // FileOutputStream creates or truncates destinationFile, and use closes it even when
            // copying fails.
            runCatching { FileOutputStream(destinationFile).use { out -> ByteArrayInputStream(it.bytes()).copyTo(out) } }
                .onFailure { throw EditorError.Unknown }
        }
    }

    private fun mapResponse(response: StickerResponse): StickerSearchResult {
        // Entries without a usable URL are dropped, so the list can be shorter than the pagination
        // count.
        val stickers = response.data.mapNotNull(::mapGif)
        // A response without pagination gives a result whose pagination is null.
        val pagination = response.pagination?.let(::mapPagination)
        return StickerSearchResult(stickers, pagination)
    }

    private fun mapGif(gif: StickerGifDTO): StickerItem? {
        // A sticker needs both a preview URL and an original URL.
        return if (gif.images.preview?.url != null && gif.images.original?.url != null) {
            StickerItem(gif.id, gif.images.preview.url, gif.images.original.url, gif.title)
        } else {
            null
        }
    }

    /**
     * The DTO's returnedCount becomes count, and offset and totalCount are copied unchanged.
     */
    private fun mapPagination(pagination: StickerPaginationDTO): StickerPaginationResult =
        StickerPaginationResult(
            offset = pagination.offset,
            totalCount = pagination.totalCount,
            count = pagination.returnedCount
        )
}
