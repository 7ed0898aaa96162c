package app.effects3

/**
 * A 4xx answer of the effects server; the message is the status code.
 */
class ClientErrorException(statusCode: Int) : Exception(statusCode.toString())
