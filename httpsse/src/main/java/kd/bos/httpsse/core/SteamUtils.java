/*
 * Copies an input stream into an output stream in 4096-byte chunks until read returns no bytes; it
 * neither flushes nor closes either stream.
 */
package kd.bos.httpsse.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SteamUtils {

	public static void write(OutputStream output, InputStream input) throws IOException {
		int bufferSize = 4096;
		byte[] buffer = new byte[bufferSize];
		int readBytes;
		while ((readBytes = input.read(buffer, 0, bufferSize)) > 0) {
			output.write(buffer, 0, readBytes);
		}
	}
}
