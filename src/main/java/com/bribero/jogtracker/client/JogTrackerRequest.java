package com.bribero.jogtracker.client;

import com.bribero.core.config.AppConfig;
import com.bribero.core.event.Event;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.StringUtil;

public abstract class JogTrackerRequest<Result>
{
	public static final String JOGTRACKER_PREFIX = AppConfig.getSettings().getString("JogTrackerPrefix");
	public static final String JOGTRACKER_HOST = AppConfig.getSettings().getString("JogTrackerHost");
	public static final String JOGTRACKER_PORT = AppConfig.getSettings().getString("JogTrackerPort");
	public static final String JOGTRACKER_VROOT = AppConfig.getSettings().getString("JogTrackerVroot");
	
	/**
	 * The port is joined with a colon only when it is set, so host h with port 8080 gives h:8080,
	 * and an empty port leaves just h.
	 */
	public static final String JOGTRACKER_HOST_PORT = 
		!StringUtil.isNullOrEmpty(JOGTRACKER_PORT)
		? JOGTRACKER_HOST + ":" + JOGTRACKER_PORT
		: JOGTRACKER_HOST;
	
	public static final String JOGTRACKER_PREFIX_HOST_PORT = 
		JOGTRACKER_PREFIX + "://" + JOGTRACKER_HOST_PORT;
	
	/**
	 * When the virtual root setting is empty, no slash and no path segment are added.
	 */
	public static final String JOGTRACKER_PREFIX_HOST_PORT_VROOT = 
		!StringUtil.isNullOrEmpty(JOGTRACKER_VROOT) 
		? JOGTRACKER_PREFIX_HOST_PORT + "/" + JOGTRACKER_VROOT
		: JOGTRACKER_PREFIX_HOST_PORT;		
	
	public static final String JOGTRACKER_URL_BASE = JOGTRACKER_PREFIX_HOST_PORT_VROOT;
	
	private final Event<IndeterminateProgressEventArgs> onProgress = 
		new Event<IndeterminateProgressEventArgs>();
    
    private AsyncCancelListener cancelListener;
    
	public Event<IndeterminateProgressEventArgs> getOnProgress()
	{
		return onProgress;
	}

	public AsyncCancelListener getCancelListener()
	{
		return cancelListener;
	}

	public void setCancelListener(AsyncCancelListener cancelListener)
	{
		this.cancelListener = cancelListener;
	}
	
	/**
	 * Re-raises every notification on this request's own onProgress event and keeps the original
	 * sender.
	 */
	private final EventListener<IndeterminateProgressEventArgs> localProgressListener =
		new EventListener<IndeterminateProgressEventArgs>()
		{
			@Override
			public void onNotify(Object sender, IndeterminateProgressEventArgs e)
			{
				JogTrackerRequest.this.getOnProgress().notifyListeners(sender, e);
			}
		};
	
	protected EventListener<IndeterminateProgressEventArgs> getLocalProgressListener()
	{
		return localProgressListener;
	}
	
	public abstract Result execute() throws Exception;
}
