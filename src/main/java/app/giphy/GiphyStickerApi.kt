/*
 * Declares suspend Retrofit calls for trending and search sticker pages and for raw file
 * downloads.
 */
package app.giphy

import com.fenriro.sdk.veui.data.stickers.StickerResponse
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

internal interface GiphyStickerApi {

    @GET
    suspend fun downloadFile(
            @Url fileUrl: String
    ): ResponseBody

    /**
     * Pages are fetched by offset, 50 items at a time by default.
     */
    @GET("trending")
    suspend fun getTrending(
            @Query("offset") offset: Int,
            @Query("rating") rating: String,
            @Query("limit") limit: Int = 50
    ): StickerResponse

    @GET("search")
    suspend fun search(
            @Query("q") query: String,
            @Query("offset") offset: Int,
            @Query("rating") rating: String,
            @Query("limit") limit: Int = 50
    ): StickerResponse

}
