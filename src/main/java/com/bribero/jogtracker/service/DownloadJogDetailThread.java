/*
 * Downloads one jog's full detail from the JogTracker service, merges it into the local database
 * and reports the outcome to the caller's Handler. run() waits, checks cancellation and network,
 * fetches the remote jog, then loads the local jog with the same sync ID. It reconciles that jog's
 * jog and bio logs: matched rows are updated, remote-only rows are inserted and local-only rows
 * are deleted. Cancellation is polled between these steps through a flag that another thread sets.
 * Each run ends with one final message (no network, authenticate, cancelled, success or error),
 * and a jog-synced message comes before it when a local jog was updated.
 */
package com.bribero.jogtracker.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.lang.ExceptionUtil;
import com.bribero.core.math.MathUtil;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.jogtracker.client.JogTrackerGetJogRequest;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownloadJogDetailThread extends Thread {
	
	public static final int MESSAGE_SUCCESS = 0;
	public static final int MESSAGE_ERROR = 1;
	public static final int MESSAGE_AUTHENTICATE = 2;
	public static final int MESSAGE_JOG_SYNCED = 3;
	public static final int MESSAGE_PROGRESS = 4;
	public static final int MESSAGE_CANCELLED = 5;
	public static final int MESSAGE_NO_NETWORK = 6;
	
	public static final int SYNC_ACTION_UPLOAD = 0;
	public static final int SYNC_ACTION_INSERT = 1;
	public static final int SYNC_ACTION_UPDATE = 2;
	public static final int SYNC_ACTION_DELETE = 3;

	private Context mContext;
	private Handler mHandler;
	private String mJogSyncId;
	/**
	 * Volatile so a cancel set on another thread is seen at the next check; rows already written
	 * before that check stay written.
	 */
	private volatile boolean cancelled;
	/**
	 * Milliseconds run() sleeps before doing anything; zero or a negative value skips the sleep.
	 */
	private long delayedStartMs = 300;

	public DownloadJogDetailThread(Context context, Handler handler, String jogSyncId) {
		mContext = context;
		mHandler = handler;
		mJogSyncId = jogSyncId;
		cancelled = false;
		setPriority(Thread.MIN_PRIORITY);
	}
	
	public boolean isCancelled() {
		return this.cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public long getDelayedStartMs() {
		return delayedStartMs;
	}

	public void setDelayedStartMs(long delayedStartMs) {
		this.delayedStartMs = delayedStartMs;
	}

	@Override
	public void run() {
		Message message;
		
		try {
			if (delayedStartMs > 0) {
				Thread.sleep(delayedStartMs);
			}
			if (!this.isCancelled()) {
				if (!NetworkConnectionInformation.isNetworkConnected(mContext)) {
					message = new Message();
					message.what = MESSAGE_NO_NETWORK;
					mHandler.sendMessage(message);
					return;
				} else {
					// The loop body runs exactly once; break leaves the sync early on cancellation
					// while the finally below still closes the database.
					for (int i = 0; i < 1; i++) {
						JogDbAdapter jogDb = new JogDbAdapter(mContext);
						jogDb.open();
						try {
							if (this.isCancelled()) {
								break;
							}
							
							Jog remoteJog;
							
							try {
								remoteJog = new JogTrackerGetJogRequest(mJogSyncId, null).execute();
							} catch (Exception exc) {
								// A message containing "not authenticated", in any case, becomes
								// MESSAGE_AUTHENTICATE and run() returns at once, so neither
								// success nor error is sent; any other exception is rethrown to
								// the outer handler.
								if ((exc.getMessage() != null) && (exc.getMessage().toLowerCase(Locale.ROOT).contains("not authenticated"))) {
									message = new Message();
									message.what = MESSAGE_AUTHENTICATE;
									mHandler.sendMessage(message);
									return;
								} else {
									throw exc;
								}
							}
							
							if (this.isCancelled()) {
								break;
							}
							
							// When no local jog has this sync ID, nothing is merged and the thread
							// falls through to MESSAGE_SUCCESS without a jog-synced message.
							Jog localJog = jogDb.fetchJogBySyncID(mJogSyncId);
							if (localJog != null) {
								// Logs not loaded with the jog are fetched here, so the merge
								// compares against the full stored set.
								if (localJog.getJogLogs() == null) {
									localJog.setJogLogs(jogDb.fetchJogLogs(localJog.getJogId()));
								}
								
								if (localJog.getBioLogs() == null) {
									localJog.setBioLogs(jogDb.fetchBioLogs(localJog.getJogId()));
								}

								// Both sides are indexed by a content key rather than by ID; two
								// logs with the same key collapse to one map entry, and the later
								// one is kept.
								Map<String,JogLog> remoteJogLogs = new HashMap<String,JogLog>();
								for (JogLog jogLog : remoteJog.getJogLogs()) {
									remoteJogLogs.put(getJogLogKey(jogLog), jogLog);
								}
								Map<String,BioLog> remoteBioLogs = new HashMap<String,BioLog>();
								for (BioLog bioLog : remoteJog.getBioLogs()) {
									remoteBioLogs.put(getBioLogKey(bioLog), bioLog);
								}
								
								Map<String,JogLog> localJogLogs = new HashMap<String,JogLog>();
								for (JogLog jogLog : localJog.getJogLogs()) {
									localJogLogs.put(getJogLogKey(jogLog), jogLog);
								}
								Map<String,BioLog> localBioLogs = new HashMap<String,BioLog>();
								for (BioLog bioLog : localJog.getBioLogs()) {
									localBioLogs.put(getBioLogKey(bioLog), bioLog);
								}
								
								// Example: local logs A and B, remote logs B and C; B is updated
								// in place, C is created with id -1 and inserted, and the next
								// loop deletes A.
								for (JogLog remoteJogLog : remoteJog.getJogLogs()) {
									JogLog localJogLog = localJogLogs.get(getJogLogKey(remoteJogLog));
									if (localJogLog == null) {
										localJogLog = new JogLog();
										// An id of -1 marks a row not yet stored; the check below
										// uses it to choose insert over update, then keeps the id
										// that insertJogLog returns.
										localJogLog.setJogLogId(-1);
										localJogLog.setJogId(localJog.getJogId());
										localJog.getJogLogs().add(localJogLog);
									}
	
									localJogLog.setLatitude(remoteJogLog.getLatitude());
									localJogLog.setLongitude(remoteJogLog.getLongitude());
									localJogLog.setSpeedKmPerHour(remoteJogLog.getSpeedKmPerHour());
									localJogLog.setAltitude(remoteJogLog.getAltitude());
									localJogLog.setElapsedTime(remoteJogLog.getElapsedTime());
									localJogLog.setPointType(remoteJogLog.getPointType());
									if (localJogLog.getJogLogId() >= 0) {
										jogDb.updateJogLog(localJogLog);
									} else {
										localJogLog.setJogLogId(jogDb.insertJogLog(localJogLog));
									}
								}
								
								// The index advances only when a row is kept, because remove
								// shifts the following rows down into the current slot.
								for (int jogLogIndex = 0; jogLogIndex < localJog.getJogLogs().size(); ) {
									JogLog localJogLog = localJog.getJogLogs().get(jogLogIndex);
									JogLog remoteJogLog = remoteJogLogs.get(getJogLogKey(localJogLog));
									if (remoteJogLog == null) {
										jogDb.deleteJogLog(localJogLog.getJogLogId());
										localJog.getJogLogs().remove(jogLogIndex);
									} else {
										jogLogIndex++;
									}
								}
								
								// Bio logs are merged the same way; since the key is elapsed time
								// plus heart rate, a matched row already holds the values copied
								// below.
								for (BioLog remoteBioLog : remoteJog.getBioLogs()) {
									BioLog localBioLog = localBioLogs.get(getBioLogKey(remoteBioLog));
									if (localBioLog == null) {
										localBioLog = new BioLog();
										localBioLog.setBioLogId(-1);
										localBioLog.setJogId(localJog.getJogId());
										localJog.getBioLogs().add(localBioLog);
									}

									localBioLog.setHeartRate(remoteBioLog.getHeartRate());
									localBioLog.setElapsedTime(remoteBioLog.getElapsedTime());

									if (localBioLog.getBioLogId() >= 0) {
										jogDb.updateBioLog(localBioLog);
									} else {
										localBioLog.setBioLogId(jogDb.insertBioLog(localBioLog));
									}
								}

								for (int bioLogIndex = 0; bioLogIndex < localJog.getBioLogs().size(); ) {
									BioLog localBioLog = localJog.getBioLogs().get(bioLogIndex);
									BioLog remoteBioLog = remoteBioLogs.get(getBioLogKey(localBioLog));
									if (remoteBioLog == null) {
										jogDb.deleteBioLog(localBioLog.getBioLogId());
										localJog.getBioLogs().remove(bioLogIndex);
									} else {
										bioLogIndex++;
									}
								}
								
								// This check comes before the jog is marked downloaded, so a
								// cancelled run leaves that flag unset even though its log rows
								// were already changed.
								if (this.isCancelled()) {
									break;
								}
								
								localJog.setIsJogDetailDownloaded(true);
								// Each index is set to the last row of its merged list, which is
								// size minus one and so -1 when the list is empty.
								localJog.setLastSyncedJogLogIndex(localJog.getJogLogs().size() - 1);
								localJog.setLastSyncedBioLogIndex(localJog.getBioLogs().size() - 1);
								jogDb.updateJog(localJog);
								
								message = new Message();
								message.what = MESSAGE_JOG_SYNCED;
								Bundle data = new Bundle();
								// Receivers read these bundle keys; SyncAction is
								// SYNC_ACTION_UPDATE because an existing local jog was changed.
								data.putLong("JogId", localJog.getJogId());
								data.putString("SyncID", localJog.getSyncID());
								data.putString("UserName", localJog.getUserName());
								data.putInt("SyncAction", SYNC_ACTION_UPDATE);
								message.setData(data);
								mHandler.sendMessage(message);
							}
						} finally {
							jogDb.close();
						}
					}
				}
			}

			if (this.isCancelled()) {
				message = new Message();
				message.what = MESSAGE_CANCELLED;
				message.arg1 = 0;
				mHandler.sendMessage(message);
			} else {
				message = new Message();
				message.what = MESSAGE_SUCCESS;
				message.arg1 = 0;
				mHandler.sendMessage(message);
			}
		} catch (Exception exc) {
			// Any exception, including a rethrown fetch failure or a database error, is first
			// reported to the service, then sent as MESSAGE_ERROR with its text under
			// "ErrorMessage", or a placeholder when the message is null.
			TryToReportExceptionToBribeRo(exc);

			String m = exc.getMessage();
			if (m == null) {
				m = "Exception message is NULL";
			}

			Log.e(this.getClass().getName(), m);
			message = new Message();
			message.what = MESSAGE_ERROR;
			Bundle b = new Bundle();
			b.putString("ErrorMessage", m);
			message.setData(b);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Best-effort report that posts the exception class, message and stack trace as a URL-encoded
	 * form with level ERROR to SvcLog.aspx under the JogTracker base URL; any failure here is
	 * swallowed so it cannot replace the original error.
	 */
	private void TryToReportExceptionToBribeRo(Exception exc) {
		try {
			String eMsg = exc.getMessage();
			if (eMsg == null) {
				eMsg = "Exception message is NULL";
			}
			String stackTrace = ExceptionUtil.stackTraceToString(exc);
			String message = exc.getClass().getName() + ": " + eMsg + " " + stackTrace;
	
			String data = URLEncoder.encode("level", "UTF-8") + "=" + URLEncoder.encode("ERROR", "UTF-8") + "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
			byte[] postData = data.getBytes("UTF8");
			
			URL url = new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcLog.aspx");
			HttpURLConnection conn =  HttpUtil.postForm(url, postData);
			conn.disconnect();
		} catch (Exception newExc) {
			// do nothing --- we already know something is wrong
		}
	}

	/**
	 * A jog point is identified by elapsed time plus latitude and longitude rounded to six
	 * decimals, so tiny floating-point differences between the server and local copies still
	 * match.
	 */
	private static String getJogLogKey(JogLog jogLog) {
		return Long.toString(jogLog.getElapsedTime()) + ":" + Double.toString(MathUtil.round(jogLog.getLatitude(), 6)) + ":" + Double.toString(MathUtil.round(jogLog.getLongitude(), 6));
	}

	/**
	 * Example: elapsed time 12000 and heart rate 140 give the key "12000:140".
	 */
	private static String getBioLogKey(BioLog bioLog) {
		return Long.toString(bioLog.getElapsedTime()) + ":" + Short.toString(bioLog.getHeartRate());
	}
}
