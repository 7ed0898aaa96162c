package app.giphy

import com.fenriro.sdk.veui.data.stickers.StickerResponse
import okhttp3.ResponseBody as e0_2
import retrofit2.http.GET as f_2
import retrofit2.http.Query as t_2
import retrofit2.http.Url as y_2

internal interface GiphyStickerApi {

    @f_2
    suspend fun downloadFile(
            @y_2 fileUrl: String
    ): e0_2

    /**
     * limit defaults to 50 when the caller omits it.
     */
    @f_2("trending")
    suspend fun getTrending(
            @t_2("offset") offset: Int,
            @t_2("rating") rating: String,
            @t_2("limit") limit: Int = 50
    ): StickerResponse

    /**
     * Takes the same offset, rating and limit as getTrending, plus the search text.
     */
    @f_2("search")
    suspend fun search(
            @t_2("q") query: String,
            @t_2("offset") offset: Int,
            @t_2("rating") rating: String,
            @t_2("limit") limit: Int = 50
    ): StickerResponse

}
