/*
 * Translates the numeric code of a tallarel.ApiException into one of this app's ApiException
 * subclasses.
 */
package app.garnerex

import app.belnoro.ApiExceptionParser

class ErrorMapper : ApiExceptionParser {
  override fun parse(apiException: tallarel.ApiException): ApiException =
    when (apiException.code) {
      106 -> ApiException.ApiLicenseWrongKey()
      301 -> ApiException.ApiLicenseExpired()
      300 -> ApiException.ApiLicenseNotActive()
      302 -> ApiException.ApiLicenseNoAccess()
      303 -> ApiException.ApiLicenseWrongApi()

      in 400..415 -> ApiException.ClientError()
      in 500..505 -> ApiException.ServerError()
      else -> ApiException.UnknownError()
    }
}
