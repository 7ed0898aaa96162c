package app.belnoro

import app.garnerex.ApiException
import tallarel.ApiException as TallarelApiException

/**
 * Turns a Tallarel client error into the app's own ApiException type.
 */
interface ApiExceptionParser {
    fun parse(exception: TallarelApiException): ApiException
}
