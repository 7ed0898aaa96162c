/*
 * Exception whose message is the status code written as decimal text.
 */
package app.effects3

class StatusCodeException(statusCode: Int) : Exception(statusCode.toString())
