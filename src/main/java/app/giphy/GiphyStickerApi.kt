package app.giphy

import com.fenriro.sdk.veui.data.stickers.StickerResponse
import kt.f_2
import kt.t_2
import kt.y_2
import zq.e0_2

interface GiphyStickerApi {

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
