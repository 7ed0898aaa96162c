/*
 * Maps a track-generation request response to its first generation task, or to a parsed or unknown
 * failure.
 */
package app.belnoro

import app.garnerex.ApiException.UnknownError
import app.garnerex.Result
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import tallarel.ApiException as TallarelApiException
import tallarel.GenerateTrackTask
import tallarel.GenerationStatus

class TrackResponseMapper(
    private val apiExceptionParser: ApiExceptionParser,
) : ResponseMapper<RequestTrackResponse, GenerateTrackTask> {
    override fun map(params: RequestTrackResponse): Result<GenerateTrackTask> {
        val responseData = params.data
        val responseError = params.error

        // Data takes precedence over an error. Only the first task is kept, and first() needs the
        // list to be non-empty. The status code becomes a GenerationStatus through fromCode.
        return when {
            responseData != null -> {
                val task = responseData.tasks.first()
                Result.Success(
                    GenerateTrackTask(
                        id = task.taskId,
                        status = GenerationStatus.fromCode(task.statusCode),
                        url = task.url
                    )
                )
            }

            // The error code and text are wrapped in a client exception so that the shared parser
            // decides the app-level failure type.
            responseError != null -> {
                val exception = apiExceptionParser.parse(
                    TallarelApiException(
                        code = responseError.code,
                        message = responseError.text
                    )
                )
                Result.Failure(exception)
            }

            else -> {
                Result.Failure(UnknownError())
            }
        }
    }
}
