/*
 * I/O exception for encoding failures, with a default message.
 */
package errors

import java.io.IOException

class EncodingException(override val message: String = "Encoding error") : IOException(message)
