package app.editor2

import app.editor.EffectSearchResult
import java.io.File

interface EffectRemoteSource {

    /**
     * Download file from url to destination file.
     */
    @Throws(
        RemoteSourceException.NetworkError::class,
        RemoteSourceException.ServerError::class,
        RemoteSourceException.FileError::class
    )
    /**
     * Failures surface as one of the three RemoteSourceException subtypes above, so callers can
     * tell network, server and file problems apart.
     */
    suspend fun downloadFile(dest: File, url: String)

    /**
     * Search for effects by term.
     * @param term search term
     * @param offset result offset to start searching from.
     * @return the [EffectSearchResult] of the search.
     */
    @Throws(RemoteSourceException::class)
    suspend fun searchEffects(term: String, offset: Int): EffectSearchResult
}
