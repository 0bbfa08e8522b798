/*
 * Write side of a byte stream: write moves byteCount bytes out of a Buffer, and flush, close and
 * timeout complete the contract.
 */
package com.norvaren.shaded.okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink extends Closeable, Flushable, AutoCloseable {
   void write(Buffer source, long byteCount) throws IOException;

   @Override
   void flush() throws IOException;

   Timeout timeout();

   @Override
   void close() throws IOException;
}
