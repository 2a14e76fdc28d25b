/*
 * Runs one HTTP GET on a background thread and delivers the response body as a string through
 * event objects. doInBackground opens the request with HttpUtil.get and reads the whole body with
 * InputStreamUtil.readAllString. It wraps either the text or any exception in an AsyncTaskResult.
 * While reading, the reader reports progress to onProgress and polls cancelListener. Both normal
 * completion and cancellation notify the same onCompleted listeners.
 */
package com.bribero.core.http;

import android.os.AsyncTask;

import com.bribero.core.event.Event;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.io.InputStreamUtil;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.os.AsyncTaskResult;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpGetTask extends AsyncTask<URL, Integer, AsyncTaskResult<String>> {
    private Event<AsyncTaskResult<String>> onCompleted = new Event<AsyncTaskResult<String>>();
    private Event<IndeterminateProgressEventArgs> onProgress = new Event<IndeterminateProgressEventArgs>();
    /**
     * readAllBytes calls this inside its read loop, so the forwarding runs on the background
     * thread. The sender passed on is the null that the reader supplies.
     */
    private EventListener<IndeterminateProgressEventArgs> localProgressListener = new EventListener<IndeterminateProgressEventArgs>() {
        @Override
        public void onNotify(Object sender, IndeterminateProgressEventArgs args) {
            getOnProgress().notifyListeners(sender, args);
        }
    };
    /**
     * The reader polls this after each chunk. When it returns true, readAllBytes throws
     * CancellationException, and the catch below turns that into an error result.
     */
    private AsyncCancelListener cancelListener = new AsyncCancelListener() {
        @Override
        public boolean getIsCancelled() {
            return HttpGetTask.this.isCancelled();
        }
    };

    public Event<AsyncTaskResult<String>> getOnCompleted() {
        return onCompleted;
    }

    public Event<IndeterminateProgressEventArgs> getOnProgress() {
        return onProgress;
    }

    @Override
    protected AsyncTaskResult<String> doInBackground(URL... params) {
        try {
            // Only the first URL passed to execute is used.
            HttpURLConnection connection = HttpUtil.get(params[0]);
            try {
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                // Decodes with the platform default charset whatever the response declares. Bytes
                // that do not decode throw, which ends in an error result.
                return new AsyncTaskResult<String>(InputStreamUtil.readAllString(in, Charset.defaultCharset(), localProgressListener, cancelListener));
            }
            finally {
                connection.disconnect();
            }
        }
        catch(Exception ex) {
            // HttpException, I/O, decoding and cancellation failures all reach listeners as a
            // result rather than escaping the task.
            return new AsyncTaskResult<String>(ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<String> result) {
        getOnCompleted().notifyListeners(this, result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel. Listeners receive whatever
     * doInBackground returned, in the same event as success.
     */
    @Override
    protected void onCancelled(AsyncTaskResult<String> result) {
        getOnCompleted().notifyListeners(this, result);
    }
}
