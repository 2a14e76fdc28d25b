/*
 * Writes a byte array to a file, creating missing parent directories first, and rethrows any
 * failure as RuntimeException.
 */
package com.bribero.core.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    public static void writeToFile(File file, byte[] bytes) {
        // Make sure directories exist
        File fileDir = file.getAbsoluteFile().getParentFile();
        if (!fileDir.exists()) {
            if (!fileDir.mkdirs()) {
                throw new RuntimeException("Could not create directory.");
            }
        }

        try {
            // FileOutputStream without append replaces an existing file's contents.
            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
            try {
                outStream.write(bytes);
            } finally {
                // Closing flushes the buffer. An IOException from close is also wrapped below.
                outStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
