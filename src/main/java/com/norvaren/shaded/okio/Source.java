/*
 * Read side of a byte stream: read moves bytes into a Buffer and returns a long, while timeout and
 * close complete the contract.
 */
package com.norvaren.shaded.okio;

import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable, AutoCloseable {
   long read(Buffer sink, long byteCount) throws IOException;

   Timeout timeout();

   @Override
   void close() throws IOException;
}
