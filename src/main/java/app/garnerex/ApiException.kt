/*
 * Defines the app's closed set of failures, and each subclass carries an icon and a message
 * resource id for display. Every subclass is a data class whose two ids are constructor parameters
 * with defaults. Callers therefore normally write ApiException.ServerError(), and two instances of
 * the same subclass with the same ids compare equal.
 */
package app.garnerex

sealed class ApiException : Exception() {
  /**
   * Icon resource id shown for this failure; most subclasses default it to a value from
   * resources.IconRes.
   */
  abstract val iconResId: Int
  abstract val messageResId: Int

  data class ApiLicenseWrongKey(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.WRONG_KEY,
  ) : ApiException()

  data class ApiLicenseExpired(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.EXPIRED,
  ) : ApiException()

  data class ApiLicenseNotActive(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.NOT_ACTIVE,
  ) : ApiException()

  data class ApiLicenseNoAccess(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.NO_ACCESS,
  ) : ApiException()

  data class ApiLicenseWrongApi(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.WRONG_API,
  ) : ApiException()

  data class ClientError(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.CLIENT_ERROR,
  ) : ApiException()

  data class ServerError(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.SERVER_ERROR,
  ) : ApiException()

  data class UnknownError(
    override val iconResId: Int = resources.IconRes.ICON_ERROR,
    override val messageResId: Int = resources.MessageRes.UNKNOWN_ERROR,
  ) : ApiException()

  /**
   * Unlike every other subclass, both ids default to 0 here rather than to a value from resources.
   */
  data class ConnectionError(
    override val iconResId: Int = 0,
    override val messageResId: Int = 0,
  ) : ApiException()

  /**
   * Shares its icon and message ids with EmptyLibrary, yet the two stay distinct types, so a when
   * over ApiException can still tell them apart.
   */
  data class EmptyCategory(
    override val iconResId: Int = resources.IconRes.ICON_EMPTY,
    override val messageResId: Int = resources.MessageRes.EMPTY,
  ) : ApiException()

  data class EmptyLibrary(
    override val iconResId: Int = resources.IconRes.ICON_EMPTY,
    override val messageResId: Int = resources.MessageRes.EMPTY,
  ) : ApiException()

  data class CategoriesNotFound(
    override val iconResId: Int = resources.IconRes.ICON_EMPTY,
    override val messageResId: Int = resources.MessageRes.CATEGORIES_NOT_FOUND,
  ) : ApiException()

  data class TracksNotFound(
    override val iconResId: Int = resources.IconRes.ICON_EMPTY,
    override val messageResId: Int = resources.MessageRes.TRACKS_NOT_FOUND,
  ) : ApiException()
}
