/*
 * Builds the service base URL once, when the class loads, from the SasquatchPrefix, SasquatchHost,
 * SasquatchPort and SasquatchVroot settings. Each subclass implements execute to produce a typed
 * Result. A request owns a progress event and a listener that re-raises any progress it receives
 * on that event, and it holds an optional cancel listener. A static helper renders dates as UTC
 * digit strings for use in URLs.
 */
package com.bribero.sasquatch;

import com.bribero.core.config.AppConfig;
import com.bribero.core.event.Event;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class SasquatchRequest<Result> {
    
    public static final String SASQUATCH_PREFIX = AppConfig.getSettings().getString("SasquatchPrefix"); 		
    public static final String SASQUATCH_HOST = AppConfig.getSettings().getString("SasquatchHost");
    public static final String SASQUATCH_PORT = AppConfig.getSettings().getString("SasquatchPort");
	public static final String SASQUATCH_VROOT = AppConfig.getSettings().getString("SasquatchVroot");
    
    /**
     * The port is appended only when it is non-empty: host "h" with port "8080" gives "h:8080",
     * and with an empty port the result is just "h".
     */
    public static final String SASQUATCH_HOST_PORT = StringUtil.isNullOrEmpty(SASQUATCH_PORT) ?
    		SasquatchRequest.SASQUATCH_HOST : SasquatchRequest.SASQUATCH_HOST + ":" + SasquatchRequest.SASQUATCH_PORT;
	public static final String SASQUATCH_PREFIX_HOST_PORT = SasquatchRequest.SASQUATCH_PREFIX + "://" + SASQUATCH_HOST_PORT;
	public static final String SASQUATCH_PREFIX_HOST_PORT_VROOT = StringUtil.isNullOrEmpty(SasquatchRequest.SASQUATCH_VROOT) ? SasquatchRequest.SASQUATCH_PREFIX_HOST_PORT : SasquatchRequest.SASQUATCH_PREFIX_HOST_PORT + "/" + SASQUATCH_VROOT;
	public static final String SASQUATCH_URL_BASE = SasquatchRequest.SASQUATCH_PREFIX_HOST_PORT_VROOT + "/api";

	private Event<IndeterminateProgressEventArgs> onProgress = new Event<IndeterminateProgressEventArgs>();
	public Event<IndeterminateProgressEventArgs> getOnProgress() { return onProgress; }

	private AsyncCancelListener cancelListener;
	public AsyncCancelListener getCancelListener() { return cancelListener; }
	public void setCancelListener(AsyncCancelListener cancelListener) { this.cancelListener = cancelListener; }
	
	// Forwards progress notifications to this request's own onProgress event
	private EventListener<IndeterminateProgressEventArgs> localProgressListener = new EventListener<IndeterminateProgressEventArgs>() {
		@Override
		public void onNotify(Object eventSource, IndeterminateProgressEventArgs eventArgs) {
			getOnProgress().notifyListeners(eventSource, eventArgs);
		}
	};
	/**
	 * Subclasses can register this on an inner operation's progress event so that its
	 * notifications, with the original source, reach listeners on getOnProgress.
	 */
	protected EventListener<IndeterminateProgressEventArgs> getLocalProgressListener() { return localProgressListener; }
    
	public abstract Result execute() throws Exception;
	
	/**
	 * Formats in UTC with US locale, so the output does not depend on the device's zone or
	 * language. The seven S letters zero-pad the millisecond count, so 123 ms becomes "0000123".
	 */
	public static String formatTimestampForURL(Date timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSSSSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(timestamp);
	}
	
}
