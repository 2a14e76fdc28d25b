/*
 * Sends a logout request on an AsyncTask. It reports progress through onProgress, and the outcome
 * through onCompleted: either success with no value or the caught exception. It follows the same
 * structure as PostLoginTask but takes no arguments and returns no value.
 */
package com.bribero.jogtracker.service;

import android.os.AsyncTask;

import com.bribero.core.event.Event;
import com.bribero.core.event.ProgressEventArgs;
import com.bribero.core.os.AsyncTaskResult;
import com.bribero.jogtracker.client.JogTrackerPostLogoutRequest;

public class PostLogoutTask extends AsyncTask<Void, Integer, AsyncTaskResult<Void>> {

  private Event<ProgressEventArgs> onProgress = new Event<ProgressEventArgs>();
  private Event<AsyncTaskResult<Void>> onCompleted = new Event<AsyncTaskResult<Void>>();

  public Event<ProgressEventArgs> getOnProgress() {
    return onProgress;
  }

  public Event<AsyncTaskResult<Void>> getOnCompleted() {
    return onCompleted;
  }

  @Override
  protected AsyncTaskResult<Void> doInBackground(Void... arguments) {
    try {
      // A task cancelled before it starts running never sends the logout request.
      if (isCancelled()) {
        // cancelled before the request was sent
        return new AsyncTaskResult<Void>(true);
      }
      publishProgress(0, 1);
      // execute the request synchronously
      JogTrackerPostLogoutRequest restService = new JogTrackerPostLogoutRequest();
      restService.execute();
      publishProgress(0, 1);
      // Success is a result holding a null Void value; failures return the exception from the
      // catch block instead.
      return new AsyncTaskResult<Void>((Void)null);
    }
    catch (Exception e) {
      return new AsyncTaskResult<Void>(e);
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    getOnProgress().notifyListeners(this, new ProgressEventArgs("", progress[0], progress[1]));
    super.onProgressUpdate(progress);
  }

  @Override
  protected void onPostExecute(AsyncTaskResult<Void> result) {
    getOnCompleted().notifyListeners(this, result);
  }

  @Override
  protected void onCancelled(AsyncTaskResult<Void> result) {
    // Cancellation reaches the same onCompleted listeners as normal completion.
    getOnCompleted().notifyListeners(this, result);
  }
}
