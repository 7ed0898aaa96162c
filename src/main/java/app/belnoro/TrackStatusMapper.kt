/*
 * Maps a status-poll response to one GenerateTrackTask per returned task, or to a failure built
 * the same way as in the other mappers.
 */
package app.belnoro

import app.garnerex.ApiException.UnknownError
import app.garnerex.Result
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import tallarel.ApiException as TallarelApiException
import tallarel.GenerateTrackTask
import tallarel.GenerationStatus

class TrackStatusMapper(
    private val apiExceptionParser: ApiExceptionParser,
) : ResponseMapper<TrackStatusResponse, List<GenerateTrackTask>> {
    override fun map(params: TrackStatusResponse): Result<List<GenerateTrackTask>> {
        val responseTasks = params.data
        val responseError = params.error

        return when {
            // Data wins over an error. Every task is converted in order, and an empty task list
            // gives a successful empty list.
            responseTasks != null -> {

                val tasks = responseTasks.tasks.map { task ->
                    GenerateTrackTask(
                        id = task.taskId,
                        status = GenerationStatus.fromCode(task.statusCode),
                        url = task.url
                    )
                }

                Result.Success(tasks)
            }

            // The error is passed through the parser as a client exception, so its code decides
            // the failure type.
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
                // Reached when the response has neither data nor an error.
                Result.Failure(UnknownError())
            }
        }
    }
}
