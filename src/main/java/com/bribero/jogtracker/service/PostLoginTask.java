/*
 * Sends a login request for one credential on an AsyncTask and hands the LoginDTO, or the
 * exception, to onCompleted listeners. doInBackground runs the request synchronously, and
 * onProgressUpdate turns each pair of integers into ProgressEventArgs for onProgress. The progress
 * and completion callbacks run on the UI thread.
 */
package com.bribero.jogtracker.service;

import android.os.AsyncTask;

import com.bribero.core.event.Event;
import com.bribero.core.event.ProgressEventArgs;
import com.bribero.core.os.AsyncTaskResult;
import com.bribero.jogtracker.client.CredentialDTO;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;
import com.bribero.jogtracker.client.LoginDTO;

public class PostLoginTask extends AsyncTask<CredentialDTO, Integer, AsyncTaskResult<LoginDTO>> {

  private Event<ProgressEventArgs> onProgress = new Event<ProgressEventArgs>();
  private Event<AsyncTaskResult<LoginDTO>> onCompleted = new Event<AsyncTaskResult<LoginDTO>>();

  public Event<ProgressEventArgs> getOnProgress() {
    return onProgress;
  }

  public Event<AsyncTaskResult<LoginDTO>> getOnCompleted() {
    return onCompleted;
  }

  public PostLoginTask() {
  }

  @Override
  protected AsyncTaskResult<LoginDTO> doInBackground(CredentialDTO... arguments) {
    try {
      // Only the first credential is used. With no credentials, the task completes with a null
      // LoginDTO rather than an error.
      if (arguments.length > 0) {
        if (isCancelled()) {
          // cancelled before the request was sent
          return new AsyncTaskResult<LoginDTO>(true);
        }
        // Publishes 0 of 1 both before and after the request, so listeners see two identical
        // progress events.
        publishProgress(0, 1);
        // execute the request synchronously
        CredentialDTO credential = (CredentialDTO)arguments[0];

        JogTrackerPostLoginRequest restService = new JogTrackerPostLoginRequest(credential.getUserName(), credential.getPassword());
        LoginDTO result = restService.execute();
        publishProgress(0, 1);
        return new AsyncTaskResult<LoginDTO>(result);
      }
      else {
        return new AsyncTaskResult<LoginDTO>((LoginDTO)null);
      }
    }
    catch (Exception e) {
      // Request and parsing failures are returned inside the result instead of being thrown, so
      // onPostExecute still runs.
      return new AsyncTaskResult<LoginDTO>(e);
    }
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    getOnProgress().notifyListeners(this, new ProgressEventArgs("", progress[0], progress[1]));
    super.onProgressUpdate(progress);
  }

  @Override
  protected void onPostExecute(AsyncTaskResult<LoginDTO> result) {
    getOnCompleted().notifyListeners(this, result);
  }

  @Override
  protected void onCancelled(AsyncTaskResult<LoginDTO> result) {
    // Cancellation also raises onCompleted, with whatever result doInBackground returned.
    getOnCompleted().notifyListeners(this, result);
  }
}
