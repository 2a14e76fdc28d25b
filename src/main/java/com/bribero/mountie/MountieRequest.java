/*
 * Base class for the API calls: each subclass implements execute to perform one HTTP exchange and
 * return its typed result. The base holds an optional cancel listener and a progress event.
 * Subclasses pass getLocalProgressListener and getCancelListener to the stream reader, and the
 * local listener re-raises each progress notification on onProgress, which is where callers
 * subscribe. Static fields build the server URLs from AppConfig settings when the class loads.
 */
package com.bribero.mountie;

import com.bribero.core.config.AppConfig;
import com.bribero.core.event.Event;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.StringUtil;

public abstract class MountieRequest<Result> {
	public abstract Result execute() throws Exception;
	
	/**
	 * Stays null until setCancelListener is called, and is passed to the reader as it is.
	 */
	private AsyncCancelListener cancelListener;
	private Event<IndeterminateProgressEventArgs> onProgress = new Event<IndeterminateProgressEventArgs>();
	/**
	 * Forwards the sender and args exactly as the reader supplied them, so subscribers to
	 * onProgress see the reader's sender, not this request.
	 */
	private EventListener<IndeterminateProgressEventArgs> localProgressListener = new EventListener<IndeterminateProgressEventArgs>() { public void onNotify(Object sender, IndeterminateProgressEventArgs args) { MountieRequest.this.getOnProgress().notifyListeners(sender, args); } }; 
	
	public Event<IndeterminateProgressEventArgs> getOnProgress() {
		return this.onProgress;
	}
	
	public AsyncCancelListener getCancelListener() {
		return this.cancelListener;
	}
	
	public void setCancelListener(AsyncCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	protected EventListener<IndeterminateProgressEventArgs> getLocalProgressListener() {
		return this.localProgressListener;
	}
	
	/**
	 * Static finals initialise in textual order, and the derived constants below refer to these by
	 * qualified name, so moving them after their users would make those users read null.
	 */
	public static final String MOUNTIE_PREFIX = AppConfig.getSettings().getString("MountiePrefix");
	public static final String MOUNTIE_HOST = AppConfig.getSettings().getString("MountieHost"); 
	public static final String MOUNTIE_PORT = AppConfig.getSettings().getString("MountiePort"); 
	public static final String MOUNTIE_VROOT = AppConfig.getSettings().getString("MountieVroot");
	/**
	 * The port is appended only when set: host api.local with port 8080 gives api.local:8080,
	 * while a null or empty port leaves api.local.
	 */
	public static final String MOUNTIE_HOST_PORT = !StringUtil.isNullOrEmpty(MountieRequest.MOUNTIE_PORT) ? MountieRequest.MOUNTIE_HOST + ":" + MountieRequest.MOUNTIE_PORT : MountieRequest.MOUNTIE_HOST;
	public static final String MOUNTIE_PREFIX_HOST_PORT = MountieRequest.MOUNTIE_PREFIX + "://" + MountieRequest.MOUNTIE_HOST_PORT;
	public static final String MOUNTIE_PREFIX_HOST_PORT_VROOT = !StringUtil.isNullOrEmpty(MountieRequest.MOUNTIE_VROOT) ? MOUNTIE_PREFIX_HOST_PORT + "/" + MountieRequest.MOUNTIE_VROOT : MOUNTIE_PREFIX_HOST_PORT;
	public static final String MOUNTIE_URL_BASE = MountieRequest.MOUNTIE_PREFIX_HOST_PORT_VROOT + "/api";
	
	/**
	 * Like /Token, this sits under the root rather than under /api.
	 */
	public static final String MOUNTIE_URL_EXTERNAL_LOGIN_SUCCCESS = MountieRequest.MOUNTIE_PREFIX_HOST_PORT_VROOT + "/LoginSuccess";
}
