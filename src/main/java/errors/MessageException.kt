/*
 * Plain exception whose only content is the given text as its message.
 */
package errors

class MessageException(msg: String) : Exception(msg)
