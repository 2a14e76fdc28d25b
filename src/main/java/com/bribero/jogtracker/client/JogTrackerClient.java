/*
 * Runs login and logout as background tasks and passes their outcomes on through its own events.
 * Each completion listener turns a task result into exactly one of cancelled, completed or failed,
 * and only then clears its task field. Progress reports are forwarded unchanged. The task fields
 * also serve as the in-progress flag read by isRequestInProgress and as the targets of
 * cancelRequests. Subscribers should attach to the event getters before calling login or logout,
 * or they miss the outcome.
 */
package com.bribero.jogtracker.client;

import com.bribero.core.event.Event;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.ProgressEventArgs;
import com.bribero.core.os.AsyncTaskResult;
import com.bribero.jogtracker.service.PostLoginTask;
import com.bribero.jogtracker.service.PostLogoutTask;

/** Singleton wrapper around the JogTracker login and logout web service calls. */
public class JogTrackerClient
{
	/**
	 * volatile is what lets the double-checked locking in getClient publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile JogTrackerClient instance = null;
	
	private final Event<LoginDTO> onLoginCompleted = new Event<LoginDTO>();
	private final Event<Void> onLoginCancelled = new Event<Void>();
	private final Event<ProgressEventArgs> onLoginProgress = new Event<ProgressEventArgs>();
	private final Event<Exception> onLoginFailed = new Event<Exception>();
    /**
     * Non-null from login until the task's completion listener runs. Only this listener clears it.
     */
    private PostLoginTask postLoginTask;
    
    public Event<LoginDTO> getOnLoginCompleted()
	{
        return onLoginCompleted;
	}

    public Event<Void> getOnLoginCancelled()
	{
        return onLoginCancelled;
	}

    public Event<ProgressEventArgs> getOnLoginProgress()
	{
        return onLoginProgress;
	}

    public Event<Exception> getOnLoginFailed()
	{
        return onLoginFailed;
	}

    private final Event<Void> onLogoutCompleted = new Event<Void>();
    private final Event<Void> onLogoutCancelled = new Event<Void>();
    private final Event<ProgressEventArgs> onLogoutProgress = new Event<ProgressEventArgs>();
    private final Event<Exception> onLogoutFailed = new Event<Exception>();
    private PostLogoutTask postLogoutTask;

    public Event<Void> getOnLogoutCompleted()
    {
        return onLogoutCompleted;
    }

    public Event<Void> getOnLogoutCancelled()
    {
        return onLogoutCancelled;
    }

    public Event<ProgressEventArgs> getOnLogoutProgress()
    {
        return onLogoutProgress;
    }

    public Event<Exception> getOnLogoutFailed()
    {
        return onLogoutFailed;
    }
		
	public static JogTrackerClient getClient()
	{
		// The unsynchronized first check avoids taking the lock on every call. The second check
		// stops two threads that both saw null from creating two clients.
		if(instance == null)
		{
			synchronized(JogTrackerClient.class)
			{
				if(instance == null)
				{
					instance = new JogTrackerClient();
				}
			}	
		}
		
		return instance;
	}

	public boolean isRequestInProgress()
	{
		// True while either task has been started and its completion listener has not yet run.
		return postLoginTask != null || postLogoutTask != null;
	}

	public void cancelRequests()
	{
		if(postLoginTask != null)
		{
			// With false, a request that is already running is not interrupted. The field is not
			// cleared here, so isRequestInProgress stays true until the task reports back.
			postLoginTask.cancel(false);		
		}

        if(postLogoutTask != null)
        {
            postLogoutTask.cancel(false);
        }
    }	
	
	/**
	 * Only one login is tracked at a time. A second call overwrites postLoginTask, after which the
	 * first task can no longer be cancelled through cancelRequests.
	 */
	public void login(String userName, String password)
	{
		EventListener<AsyncTaskResult<LoginDTO>> completedListener = new EventListener<AsyncTaskResult<LoginDTO>> () {
			public void onNotify(Object sender, AsyncTaskResult<LoginDTO> result)
			{
				if(result.getIsCancelled())
				{
					// Subscribers receive null as the argument. The sender passed on is this
					// anonymous listener, not the client.
					getOnLoginCancelled().notifyListeners(this, null);
				}
				else if(result.getError() == null)
				{
					getOnLoginCompleted().notifyListeners(this, result.getResult());
				}
				else
				{
					getOnLoginFailed().notifyListeners(this, result.getError());
				}
				
				// Cleared after notifying, so a subscriber that checks isRequestInProgress during
				// the notification still sees true.
				postLoginTask = null;
			}
		};
		
		EventListener<ProgressEventArgs> progressListener = new EventListener<ProgressEventArgs> () {
			public void onNotify(Object sender, ProgressEventArgs progress)
			{
				getOnLoginProgress().notifyListeners(this, progress);
			}
		};
		
		CredentialDTO credentials = new CredentialDTO();
		credentials.setUserName(userName);
		credentials.setPassword(password);
		
		postLoginTask = new PostLoginTask();
		postLoginTask.getOnCompleted().addListener(completedListener);
		postLoginTask.getOnProgress().addListener(progressListener);		
		// The listeners are attached before execute, so no outcome or progress report can be
		// missed.
		postLoginTask.execute(credentials);
	}

    public void logout()
    {
        EventListener<AsyncTaskResult<Void>> completedListener = new EventListener<AsyncTaskResult<Void>> () {
            public void onNotify(Object sender, AsyncTaskResult<Void> result)
            {
                // A null result is treated the same as a cancellation.
                if (result == null || result.getIsCancelled())
                {
                    getOnLogoutCancelled().notifyListeners(this, null);
                }
                else if(result.getError() == null)
                {
                    getOnLogoutCompleted().notifyListeners(this, null);
                }
                else
                {
                    getOnLogoutFailed().notifyListeners(this, result.getError());
                }

                // As with login, the field is cleared only after subscribers have been told the
                // outcome.
                postLogoutTask = null;
            }
        };

        EventListener<ProgressEventArgs> progressListener = new EventListener<ProgressEventArgs> () {
            public void onNotify(Object sender, ProgressEventArgs progress)
            {
                getOnLogoutProgress().notifyListeners(this, progress);
            }
        };

        postLogoutTask = new PostLogoutTask();
        postLogoutTask.getOnCompleted().addListener(completedListener);
        postLogoutTask.getOnProgress().addListener(progressListener);
        postLogoutTask.execute();
    }	
}
