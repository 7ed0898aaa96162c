/*
 * An exception whose message is the status code written as text.
 */
package app.effects3

class HttpException(statusCode: Int) : Exception(statusCode.toString())
