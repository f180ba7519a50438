/*
 * Streams bytes into a file in 8 KB chunks. An IOException is printed and not rethrown, so callers
 * get no signal of failure, and a partly written file can remain.
 */
package com.brisavel.sollara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Copies the stream into the file, replacing it, and closes the stream.
	 */
	public static void inputStreamToFile(InputStream inputStream, File file) {
		try {
			OutputStream outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
