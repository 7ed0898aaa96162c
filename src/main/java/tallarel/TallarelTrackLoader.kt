/*
 * Serves track categories and generated tracks from a remote music-generation API as a
 * TrackCategoryRepository. The category tree is fetched once through getPlayMusic and kept in
 * memory for the loader's lifetime. Each track request asks for a configured number of new tracks,
 * then polls their status until all are done, and stores the results in a per-category cache.
 * Every network step runs on Dispatchers.IO, and errors become Result.Failure values through
 * makeSafeApiCall.
 */
package tallarel

import android.content.Context
import android.net.Uri
import android.util.Log

import app.R
import app.android.containsText
import app.garnerex.ApiException
import app.garnerex.TallarelApiConfig
import app.garnerex.Result
import app.belnoro.ApiExceptionParser
import app.belnoro.DurationTrackData
import app.belnoro.ResponseMapper
import app.belnoro.TrackCategoryRepository
import app.cache.ExpiringLruCache
import app.cache.TreeSearcher
import app.media.gallery.EffectFilter
import app.media.gallery.SortOrder
import retrofit2.HttpException
import app.net.legacy.NetworkUnavailableException

import com.fenriro.sdk.garnerex.domain.TrackCategory
import com.fenriro.sdk.garnerex.tallarel.BaseParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicRequestParams
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackRequestParams
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusRequestParams
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse

import java.net.ConnectException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TallarelTrackLoader(
    private val context: Context,
    private val tallarelApiService: TallarelClient,
    private val tallarelApiConfig: TallarelApiConfig,
    private val getPlayMusicMapper: ResponseMapper<GetPlayMusicResponse, TreeSearcher<TrackCategory>>,
    private val requestTrackMapper: ResponseMapper<RequestTrackResponse, GenerateTrackTask>,
    private val trackStatusMapper: ResponseMapper<TrackStatusResponse, List<GenerateTrackTask>>,
    private val apiExceptionParser: ApiExceptionParser
) : TrackCategoryRepository {

    /**
     * Set only by the first successful loadCategories call; after a failure it stays
     * uninitialized, so the next call fetches again.
     */
    private lateinit var categoriesTree: TreeSearcher<TrackCategory>

    /**
     * Read from a string resource on first use and reused by every request's BaseParams.
     */
    private val tallarelKey by lazy(LazyThreadSafetyMode.NONE) {
        context.getString(R.string.tallarel_api_key)
    }

    companion object {
        private const val MAX_CATEGORIES_AMOUNT = 10
        private const val CHECK_TRACK_STATUS_INTERVAL = 1000L
        private val CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10L)
    }

    /**
     * Holds at most MAX_CATEGORIES_AMOUNT (10) categories, each with a CACHE_TTL_MS (600000 ms)
     * lifetime. Each entry holds every track generated so far for that category, since
     * loadTracksInternal appends to it.
     */
    private var tracksCache =
        ExpiringLruCache<TrackCategory, List<DurationTrackData>>(
            MAX_CATEGORIES_AMOUNT,
            CACHE_TTL_MS
        )

    override fun isLoading() = true

    override suspend fun loadCategories(
        category: TrackCategory?,
        sortOrder: SortOrder?,
        filter: String
    ): Result<List<TrackCategory>> = withContext(Dispatchers.IO) {

        // A failed fetch is returned as is, and no tree is stored.
        if (!::categoriesTree.isInitialized) {
            when (val result = loadCategoriesInternal()) {
                is Result.Success -> {
                    categoriesTree = result.data
                }
                is Result.Failure -> {
                    return@withContext result
                }
            }
        }
        val categories = categoriesTree
            .let {
                // With no category, the result is the root's grandchildren, not its direct
                // children. For example, root → [A, B] with A → [a1, a2] and B → [b1] gives [a1,
                // a2, b1].
                if (category == null) {
                    buildList {
                        for (node in it.root.children) {
                            addAll(node.children)
                        }
                    }
                } else {
                    // A category that is not in the tree gives null here, so the result is an
                    // empty list.
                    it.find(category)?.children
                }?.map { it.data } ?: emptyList()
            }
            .filter { it.title.containsText(filter) }

        return@withContext Result.Success(categories)
    }

    override suspend fun loadTracks(
        category: TrackCategory?,
        type: EffectFilter,
        sortOrder: SortOrder?,
        filter: String,
        offset: Int,
        limit: Int
    ): Result<List<DurationTrackData>> = withContext(Dispatchers.IO) {

        if (category == null) return@withContext Result.Failure(ApiException.UnknownError())

        // Any offset above 0 skips the cache read, so a new batch is generated and appended to the
        // cached tracks.
        val tracks = if (offset <= 0) {
            tracksCache.get(category)
        } else {
            null
        }

        // An empty cached list is treated as a miss and triggers generation.
        if (tracks == null || tracks.isEmpty()) {
            when (val result = loadTracksInternal(category)) {
                is Result.Success -> {
                    tracksCache.put(category, result.data)
                }
                is Result.Failure -> {
                    return@withContext result
                }
            }
        }

        // Reads back the entry that was just stored, so the result includes earlier cached tracks
        // plus the new ones. The text filter applies only to what is returned, not to what is
        // cached.
        val resultTracks = tracksCache.get(category)
            ?.filter { it.title.containsText(filter) }
            ?: emptyList()

        return@withContext Result.Success(resultTracks)
    }

    private suspend fun loadCategoriesInternal(): Result<TreeSearcher<TrackCategory>> {
        return makeSafeApiCall {

            val response = tallarelApiService.tallarelApi.getPlayMusic(
                GetPlayMusicRequestParams(
                    params = BaseParams(tallarelKey)
                )
            )

            getPlayMusicMapper.map(response)

        }
    }

    private suspend fun loadTracksInternal(category: TrackCategory?): Result<List<DurationTrackData>> {
        return makeSafeApiCall {

            // Exceptions from generateTracks, checkTracksStatus and the mappers are caught by
            // makeSafeApiCall around this block, including the require in generateTracks.
            if (category == null) return@makeSafeApiCall Result.Failure(ApiException.UnknownError())

            val generatedTrackTasks = generateTracks(category)

            // The call fails only if every request failed, and it reports the first request's
            // error. If the configured amount is 0, the list is empty, so all() is true and
            // first() throws, which becomes UnknownError.
            if (generatedTrackTasks.all { it is Result.Failure }) {
                return@makeSafeApiCall Result.Failure((generatedTrackTasks.first() as Result.Failure).exception)
            }

            var checkedTracks = emptyList<GenerateTrackTask>()

            // Only successful requests are tracked. Statuses for other tasks returned by the
            // status call are ignored.
            val searchedTrackIds = generatedTrackTasks
                .filterIsInstance<Result.Success<*>>()
                .map {
                    (it.data as GenerateTrackTask).id
                }

            // Poll the generation status until every requested track is done
            delay(CHECK_TRACK_STATUS_INTERVAL)
            // checkedTracks starts empty, so the loop body always runs at least once. Exits happen
            // through break when all tracks are DONE, or through a Failure return.
            while ((checkedTracks.isEmpty()) || !allTracksDone(checkedTracks)) {

                when (val checkStatusResult = checkTracksStatus()) {
                    is Result.Success -> {
                        checkedTracks = checkStatusResult.data.filter {
                            searchedTrackIds.contains(it.id)
                        }
                    }
                    is Result.Failure -> {
                        return@makeSafeApiCall Result.Failure(checkStatusResult.exception)
                    }
                }

                // A status response that contains none of the requested ids ends polling with
                // EmptyCategory instead of waiting.
                if (checkedTracks.isEmpty()) {
                    return@makeSafeApiCall Result.Failure(ApiException.EmptyCategory())
                } else {
                    if (allTracksDone(checkedTracks)) {
                        break
                    } else {
                        delay(CHECK_TRACK_STATUS_INTERVAL)
                    }
                }
            }

            // New tracks are appended to the cached ones, so numbering continues. With 5 cached
            // tracks and 3 new ones, the new titles are "Track 6" to "Track 8" and 8 tracks are
            // returned.
            val localTracks = tracksCache.get(category)?.toMutableList() ?: mutableListOf()

            val tracks = checkedTracks.mapIndexed { index, task ->
                val title = "Track ${localTracks.size + index + 1}"
                DurationTrackData.createRemote(
                    title,
                    Uri.parse(task.url),
                    TimeUnit.SECONDS.toMillis(tallarelApiConfig.generatedTrackDurationSec.toLong())
                )
            }
            localTracks.addAll(tracks)

            Result.Success(localTracks)
        }
    }

    /**
     * The catch order matters: HttpException keeps its status code and message for
     * apiExceptionParser. Both network-unavailable and connect errors become ConnectionError, and
     * any other Exception becomes UnknownError.
     */
    private suspend fun <T> makeSafeApiCall(apiCall: suspend () -> Result<T>): Result<T> {
        return withContext(Dispatchers.IO) {
            try {
                apiCall.invoke()
            } catch (e: HttpException) {
                Log.e("TallarelTrackLoader", "Tallarel api error", e)
                Result.Failure(apiExceptionParser.parse(tallarel.ApiException(e.code(), e.message())))
            } catch (e: NetworkUnavailableException) {
                Log.e("TallarelTrackLoader", "Tallarel api error", e)
                Result.Failure(ApiException.ConnectionError())
            } catch (e: ConnectException) {
                Log.e("TallarelTrackLoader", "Tallarel api error", e)
                Result.Failure(ApiException.ConnectionError())
            } catch (e: Exception) {
                Log.e("TallarelTrackLoader", "Tallarel api error", e)
                Result.Failure(ApiException.UnknownError())
            }
        }
    }

    /**
     * Returns the Deferred for a single requestTrack call. generateTracks awaits it and maps it.
     */
    private suspend fun requestTrackAsync(params: RequestTrackRequestParams) =
        coroutineScope {
            async(Dispatchers.IO) {
                tallarelApiService.tallarelApi.requestTrack(params)
            }
        }


    /**
     * This call has no error handling of its own, so it relies on the makeSafeApiCall that wraps
     * loadTracksInternal.
     */
    private suspend fun checkTracksStatus(): Result<List<GenerateTrackTask>> {
        val params = TrackStatusRequestParams(params = BaseParams(tallarelKey))
        return withContext(Dispatchers.IO) {
            val response = tallarelApiService.tallarelApi.getTrackStatus(params)
            trackStatusMapper.map(response)
        }
    }

    private suspend fun generateTracks(category: TrackCategory): List<Result<GenerateTrackTask>> {
        // Only a leaf TRACKS category can be generated. Any other type throws
        // IllegalArgumentException, which reaches callers as UnknownError.
        require(category.type == TrackCategory.TrackType.TRACKS)

        val featuringCategory = category.findByType(TrackCategory.TrackType.CATEGORY)
        val moodCategory = category.findByType(TrackCategory.TrackType.GROUPS)

        // Joins the ancestor CATEGORY id, the GROUPS id and this category's id, for example
        // "3.7.12". A missing ancestor appears as "null" in its position.
        val playlistIndex = "${featuringCategory?.id}.${moodCategory?.id}.${category.id}"

        val tracksCount = tallarelApiConfig.generatedTracksAmount

        val params = RequestTrackRequestParams(
            params = RequestTrackParams(
                tallarelKey,
                playlistIndex,
                tallarelApiConfig.generatedTrackDurationSec.toString(),
                tallarelApiConfig.generatedTrackFormat,
                tallarelApiConfig.generatedTrackIntencity,
                tallarelApiConfig.generateTrackBitrate.toString()
            )
        )

        return withContext(Dispatchers.IO) {
            return@withContext buildList {
                // Sends identical params generatedTracksAmount times, then maps each response in
                // request order.
                repeat(tracksCount) {
                    add(requestTrackAsync(params))
                }
            }.map {
                requestTrackMapper.map(it.await())
            }
        }
    }

    /**
     * Returns true for an empty list, which is why the poll loop checks for emptiness separately.
     */
    private fun allTracksDone(checkedTracks: List<GenerateTrackTask>) =
        checkedTracks.all { it.status == GenerationStatus.DONE }
}
