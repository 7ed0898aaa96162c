/*
 * Declares a sink that takes bytes from an okio Buffer and offers flush, close and a Timeout. Its
 * write, flush and close methods may throw IOException.
 */
package sink

import java.io.Closeable
import java.io.Flushable
import java.io.IOException
import okio.Buffer
import okio.Timeout

public interface ByteSink : Closeable, Flushable {
  @Throws(IOException::class)
  public override fun close()

  public fun timeout(): Timeout

  @Throws(IOException::class)
  public override fun flush()

  @Throws(IOException::class)
  public fun write(
    source: Buffer,
    byteCount: Long,
  )
}
