/*
 * Reads an input stream to its end into memory in 4096-byte reads, optionally reporting the
 * running byte total and stopping on cancellation. readAllString decodes those bytes strictly with
 * the given charset. The shorter overloads pass null listeners, which skips both progress and
 * cancellation checks.
 */
package com.bribero.core.io;

import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.os.AsyncCancelListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.CancellationException;

public class InputStreamUtil {
    public static byte[] readAllBytes(InputStream in, EventListener<IndeterminateProgressEventArgs> onProgress, AsyncCancelListener cancelListener) throws IOException {
        byte[] readBuf = new byte[4096];

        int totalBytesRead = 0;
        if(onProgress != null) {
            // Progress is reported as 0 before reading, after each read, and once more at the end.
            // A 10000-byte stream read in full buffers reports 0, 4096, 8192, 10000, 10000.
            onProgress.onNotify(null, new IndeterminateProgressEventArgs(0));
        }

        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        while(true) {
            int read = in.read(readBuf);

            if(read == -1) {
                break;
            }

            // Checked only after a read returns, so a blocked read is not interrupted, and the
            // chunk just read is discarded.
            if(cancelListener != null && cancelListener.getIsCancelled()) {
                throw new CancellationException();
            }

            // Reads may return fewer bytes than the buffer holds, so the total grows by each
            // actual count.
            totalBytesRead += read;
            if(onProgress != null) {
                onProgress.onNotify(null, new IndeterminateProgressEventArgs(totalBytesRead));
            }

            bufferStream.write(readBuf, 0, read);
        }
        if(onProgress != null) {
            onProgress.onNotify(null, new IndeterminateProgressEventArgs(totalBytesRead));
        }

        return bufferStream.toByteArray();
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        return readAllBytes(in, null, null);
    }

    public static String readAllString(InputStream in, Charset encoding, EventListener<IndeterminateProgressEventArgs> onProgress, AsyncCancelListener cancelListener) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(readAllBytes(in, onProgress, cancelListener));
        CharsetDecoder decoder = encoding.newDecoder();
        // REPORT makes bad or unmappable bytes throw CharacterCodingException, an IOException,
        // instead of being replaced.
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        return decoder.decode(buffer).toString();
    }

    public static String readAllString(InputStream in, Charset encoding) throws IOException {
        return readAllString(in, encoding, null, null);
    }
}
