/*
 * Runs a jog synchronization on a low-priority background thread and reports each outcome to the
 * caller's Handler as Message codes. run checks connectivity, tries a login with stored
 * credentials, fetches a Sasquatch access token, registers each unsynced jog with the
 * SasquatchSynchronizer under "JOGLIGHT", then starts the sync. During the sync, the synchronizer
 * calls back into the inner listener for uploads, downloads and deletes, and a progress listener
 * forwards file counts. The volatile cancelled flag is read by the registration loop, the cancel
 * listener and the final result message. The token and user name must be set before the sync
 * starts.
 */
package com.bribero.jogtracker.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribero.core.event.EventListener;
import com.bribero.core.http.HttpUtil;
import com.bribero.core.lang.ExceptionUtil;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.client.AuthorizationDTO;
import com.bribero.jogtracker.client.JogTrackerGetJogRequest;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;
import com.bribero.jogtracker.client.JogTrackerPostSasquatchTokenRequest;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.serialization.JogXmlSerializer;
import com.bribero.sasquatch.SasquatchLocalFile;
import com.bribero.sasquatch.SasquatchPurchaseInfo;
import com.bribero.sasquatch.SasquatchSyncListener;
import com.bribero.sasquatch.SasquatchSyncProgressEventArgs;
import com.bribero.sasquatch.SasquatchSynchronizer;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncJogsThread extends Thread {

	/**
	 * Passed to JogXmlSerializer for each upload request, and also the step by which the
	 * last-synced log indexes advance after each accepted packet.
	 */
	public static final int LOGS_PER_PACKET = 50;

	/**
	 * Values put under "SyncAction" in MESSAGE_JOG_SYNCED bundles, so the handler can tell how the
	 * local jog changed.
	 */
	public static final int SYNC_ACTION_UPLOAD = 0;
	public static final int SYNC_ACTION_INSERT = 1;
	public static final int SYNC_ACTION_UPDATE = 2;
	public static final int SYNC_ACTION_DELETE = 3;
	
	/**
	 * Values of Message.what sent to mHandler. ERROR carries "ErrorMessage" in its data, PROGRESS
	 * carries file progress in arg1 and file count in arg2, and JOG_SYNCED carries the bundle
	 * built by the listener.
	 */
	public static final int MESSAGE_SUCCESS = 0;
	public static final int MESSAGE_ERROR = 1;
	public static final int MESSAGE_AUTHENTICATE = 2;
	public static final int MESSAGE_JOG_SYNCED = 3;
	public static final int MESSAGE_PROGRESS = 4;
	public static final int MESSAGE_CANCELLED = 5;
	public static final int MESSAGE_NO_NETWORK = 6;
	
	private Context mContext;
	private Handler mHandler;
	private long mCurrentJogId;
	private ArrayList<Jog> mJogs;
	/**
	 * Set from the token response in run and prefixed onto error reports, so a report is tagged
	 * with null if the failure happened before the token was fetched.
	 */
	private String mSasquatchUserName;

	/**
	 * Volatile so that a setCancelled call from another thread is seen by this thread's loop and
	 * by the cancel listener without locking.
	 */
	private volatile boolean cancelled;
	
	public boolean isCancelled() { return cancelled; }
	public void setCancelled( boolean val ) { cancelled = val; }
	
	public SyncJogsThread(Context context, Handler handler, long currentJogId) {

		mContext = context;
		mHandler = handler;
		mCurrentJogId = currentJogId;
		
		cancelled = false;
		
		// Minimum priority so the sync competes less for CPU with the app's other threads.
		this.setPriority(Thread.MIN_PRIORITY);
		
	}

	@Override
	public void run() {

		try {
			
			// Without a connection, only MESSAGE_NO_NETWORK is sent and nothing else runs.
			if(!NetworkConnectionInformation.isNetworkConnected(mContext))
			{
				Message msg = new Message();
				msg.what = SyncJogsThread.MESSAGE_NO_NETWORK;
				mHandler.sendMessage(msg);
				return;
			}
			
			// Login failures are swallowed inside, so the token request below runs whether or not
			// this login succeeded.
			loginLegacyUser();
			
			try
			{
				//Cache the Sasquatch access token for the sync requests.
				AuthorizationDTO auth = new JogTrackerPostSasquatchTokenRequest().execute();
				mSasquatchUserName = auth.getUserName();
				// Hands the host and token to HttpUtil before any sync request is made.
				HttpUtil.setAccessToken(auth.getHost(), auth.getAccessToken());
			}
			catch(Exception ex)
			{
				// Only a message containing "not authenticated", in any case, becomes
				// MESSAGE_AUTHENTICATE. Any other failure, including one with a null message, is
				// rethrown to the outer catch and reported as MESSAGE_ERROR.
				if(ex.getMessage() == null || !ex.getMessage().toLowerCase(Locale.ROOT).contains("not authenticated"))
					throw ex;
				
				Message msg = new Message();
				msg.what = SyncJogsThread.MESSAGE_AUTHENTICATE;
				mHandler.sendMessage(msg);
				return;
			}
			
			SasquatchSynchronizer sync = SasquatchSynchronizer.getSynchronizer(); 
	    	
			JogDbAdapter helper = new JogDbAdapter(mContext);
			helper.open();
			try {
				
				mJogs = helper.fetchUnsyncedJogs();
				for(Jog jog: mJogs)
				{
					// Cancelling stops further jogs from being registered, but the sync below
					// still runs with the jogs already registered and reads the same flag through
					// its cancel listener.
					if (this.isCancelled() == true)
						break;

					// A jog without a SyncID gets a random UUID, saved first, because the SyncID
					// is the local ID the synchronizer tracks and the base of the "<SyncID>.empty"
					// file name.
					if(jog.getSyncID() == null || jog.getSyncID().equals("")) {
						jog.setSyncID(UUID.randomUUID().toString());
						helper.updateJog(jog);
					}
					
					// Existing entries are marked for update; new ones are added under "JOGLIGHT"
					// with the Sasquatch user name and the name from getFileName.
					if(sync.fileExists(mContext, jog.getSyncID())) {
			    		sync.updateFile(mContext, jog.getSyncID(), "Private", "text/plain", true);
					} else {
						sync.addFile(mContext, jog.getSyncID(), "JOGLIGHT", mSasquatchUserName, getFileName(jog), "Private", "text/plain", true);
					}
					
				}
				
			} finally {
				// Closed before the sync starts; the callbacks open their own adapters.
				helper.close();
			}
			
    		// Syncs only the "JOGLIGHT" group; the two listeners post their own messages, and the
    		// cancel listener lets the synchronizer read the flag.
    		sync.sync(mContext, new String[]{"JOGLIGHT"}, false, 1, mSasquatchUserName, new JogLightSasquatchSyncListener(), new SyncSasquatchProgressListener(), this.getCancelListener());
			
			// The flag is read after sync returns, so a cancel set at any point yields
			// MESSAGE_CANCELLED instead of SUCCESS; arg1 is 0 in both cases.
			if (this.isCancelled() == true) {

				//report cancelled
				Message msg = new Message();
				msg.what = SyncJogsThread.MESSAGE_CANCELLED;
				msg.arg1 = 0; 
				mHandler.sendMessage(msg);				
				
			} else {

				//report success
				Message msg = new Message();
				msg.what = SyncJogsThread.MESSAGE_SUCCESS;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);				

			}
		
		} catch(Exception ex) {
			// The report attempt comes first and swallows its own failures, so logging and
			// MESSAGE_ERROR still follow.
			TryToReportExceptionToBribeRo(ex);
			Log.e(getClass().getName(), getExceptionMessage(ex));
			Message msg = new Message();
			msg.what = SyncJogsThread.MESSAGE_ERROR;
			Bundle bundle = new Bundle();
			bundle.putString("ErrorMessage", getExceptionMessage(ex));
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}

    }

	/**
	 * Posts a form with level=ERROR and a message of "[user] message stacktrace", both
	 * URL-encoded, to SvcLog.aspx under the login request's base URL. The response is not read,
	 * and any exception is dropped so that reporting does not replace the original error.
	 */
	private void TryToReportExceptionToBribeRo(Exception ex)
	{
		try
		{
			String serializedException = ExceptionUtil.stackTraceToString(ex);
			serializedException = "[" + mSasquatchUserName + "] " + getExceptionMessage(ex) + " " + serializedException;
			String data = URLEncoder.encode("level", "UTF-8") + "=" + URLEncoder.encode("ERROR", "UTF-8");
			data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(serializedException, "UTF-8"); 
			byte[] buffer = data.getBytes("UTF8");
			URL url = new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcLog.aspx");
			HttpURLConnection con = HttpUtil.postForm(url, buffer);
			con.disconnect();
		}
		catch(Exception e)
		{
			//Error in error reporting.
		}
	}
	
	/**
	 * Substitutes fixed text for a null message, so both the log entry and the error bundle get a
	 * non-null string.
	 */
	private String getExceptionMessage(Exception ex)
	{
		String msg = ex.getMessage();
		if(msg == null)
			return "Exception message is NULL";
		else
			return msg;
			
	}
	
	/**
	 * For example, SyncID "abc" gives "abc.empty"; getJogSyncIdFromFileName reverses it.
	 */
	private static String getFileName(Jog jog) {
		return jog.getSyncID() + ".empty";
	}

	/**
	 * Keeps the text before the first ".empty", so "abc.empty" gives "abc". A name without
	 * ".empty" makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	private static String getJogSyncIdFromFileName(String fileName) {
		return fileName.substring(0, fileName.indexOf(".empty"));
	}
	
	private AsyncCancelListener getCancelListener() {
		return new JogLightAsyncCancelListener();
	}

    /**
     * Reads the outer flag on every call, so a cancel made after the sync starts is seen.
     */
    private class JogLightAsyncCancelListener implements AsyncCancelListener {
		public boolean getIsCancelled() {
			return isCancelled();
		}
    }
	
	/**
	 * The delete, download and upload callbacks each open and close their own JogDbAdapter. They
	 * report local changes as MESSAGE_JOG_SYNCED with JogId, SyncID, UserName and SyncAction.
	 */
	class JogLightSasquatchSyncListener implements SasquatchSyncListener {

		/**
		 * Looks up the jog whose SyncID equals the file's local ID. If none matches, nothing is
		 * deleted or sent, and true is still returned.
		 */
		public boolean onDeleteFile(Context context, SasquatchLocalFile info) {
			
			JogDbAdapter jogHelper = new JogDbAdapter(mContext);
			jogHelper.open();
			try {
				Jog jog = jogHelper.fetchJogBySyncID(info.getLocalID());
				if (jog != null) {
					jogHelper.deleteJog(jog.getJogId());

					// notify the handler
					Message msg = new Message();
					msg.what = SyncJogsThread.MESSAGE_JOG_SYNCED;
					Bundle bundle = new Bundle();
					bundle.putLong("JogId", jog.getJogId());
					bundle.putString("SyncID", jog.getSyncID());
					bundle.putString("UserName", jog.getUserName());
					bundle.putInt("SyncAction", SyncJogsThread.SYNC_ACTION_DELETE);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			} finally {
				jogHelper.close();
			}
			
			return true;
			
		}

		public String onQueryLocalID(Context context, SasquatchLocalFile info) throws Exception {
			// The local ID is recovered from the file name built by getFileName.
			return getJogSyncIdFromFileName(info.getFileName());
		}

		/**
		 * Reports no purchase info and never defers a download.
		 */
		public boolean onQueryPurchaseInfo(Context context, String fileId,	SasquatchPurchaseInfo purchaseInfo) {
			return false;
		}

		public boolean onQueryDeferDownload(Context context, String fileId) {
			return false;
		}

		public boolean onDownloadFile(Context context, SasquatchLocalFile info) throws Exception {

			// Files whose content has not changed return true with no database work.
			if (!info.getIsContentUpdated())
				return true;

			JogDbAdapter jogHelper = new JogDbAdapter(mContext);
			jogHelper.open();
			try {
				
				// The local ID is rebuilt from the file name, and the full jog is then fetched
				// from the server by that SyncID.
				info.setLocalID(getJogSyncIdFromFileName(info.getFileName()));
				Log.i(SyncJogsThread.class.getName(), "Downloading jog " + info.getLocalID());
				
				JogTrackerGetJogRequest jogRequest = new JogTrackerGetJogRequest(info.getLocalID(), 0);
				Jog syncJog = jogRequest.execute();
				
				Jog jog = jogHelper.fetchJogBySyncID(info.getLocalID());
				// An unknown SyncID creates a new Jog with empty log lists. An existing jog loads
				// its logs if they are not already loaded, so the size calls below have lists to
				// read.
				if (jog == null) {
					jog = new Jog();
					jog.setSyncID(syncJog.getSyncID());
					jog.setJogLogs(new ArrayList<>());
					jog.setBioLogs(new ArrayList<>());
				} else {
					if (jog.getJogLogs() == null)
						jog.setJogLogs(jogHelper.fetchJogLogs(jog.getJogId()));
					if (jog.getBioLogs() == null)
						jog.setBioLogs(jogHelper.fetchBioLogs(jog.getJogId()));
				}
								
				jog.setUserName(syncJog.getUserName());
				jog.setJogDateMillis(syncJog.getJogDateMillis());
				jog.setJogDate(syncJog.getJogDate());
				jog.setBodyWeight(syncJog.getBodyWeight());
				jog.setCachedTotalTime(syncJog.getCachedTotalTime());
				jog.setCachedTotalDistanceMiles(syncJog.getCachedTotalDistanceMiles());
				jog.setCachedTotalDistanceKm(syncJog.getCachedTotalDistanceKm());
				jog.setCachedMaxSpeedKmPerHour(syncJog.getCachedMaxSpeedKmPerHour());
				jog.setCachedAverageHeartRate(syncJog.getCachedAverageHeartRate());
				jog.setCachedCalories(syncJog.getCachedCalories());
				jog.setActivityType(syncJog.getActivityType());
				jog.setTargetHeartRateLow(syncJog.getTargetHeartRateLow());
				jog.setTargetHeartRateHigh(syncJog.getTargetHeartRateHigh());
				jog.setTargetHeartRateMax(syncJog.getTargetHeartRateMax());
				jog.setSourceVersionCode(syncJog.getSourceVersionCode());
				// Only summary fields are copied from the server; the logs are left as they are
				// and the jog is marked as not having its detail downloaded.
				jog.setIsJogDetailDownloaded(false);
				
				int syncAction = -1;
				// A non-negative id means a stored row, which is updated. Otherwise the jog is
				// inserted and takes the id that insertJog returns.
				if (jog.getJogId() >= 0) {
					jogHelper.updateJog(jog);
					syncAction = SyncJogsThread.SYNC_ACTION_UPDATE;
				} else {
					jog.setJogId(jogHelper.insertJog(jog));
					syncAction = SyncJogsThread.SYNC_ACTION_INSERT;
				}

				// The second updateJog saves status 1 and last-synced indexes equal to each list's
				// last index. For example, 30 local jog logs give 29, and a new jog's empty lists
				// give -1, so no logs are counted as pending.
				jog.setSyncStatus(1);
				jog.setLastSyncedJogLogIndex(jog.getJogLogs().size() - 1);
				jog.setLastSyncedBioLogIndex(jog.getBioLogs().size() - 1);
				jogHelper.updateJog(jog);
				
				// notify the handler
				Message msg = new Message();
				msg.what = SyncJogsThread.MESSAGE_JOG_SYNCED;
				Bundle bundle = new Bundle();
				bundle.putLong("JogId", jog.getJogId());
				bundle.putString("SyncID", jog.getSyncID());
				bundle.putString("UserName", jog.getUserName());
				bundle.putInt("SyncAction", syncAction);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				
			} finally {
				jogHelper.close();
			}
			
			return true;
		
		}

		public boolean onUploadFile(Context context, SasquatchLocalFile info) throws Exception {
			
			Log.i(SyncJogsThread.class.getName(), "Uploading jog " + info.getLocalID());

			JogDbAdapter jogHelper = new JogDbAdapter(mContext);
			jogHelper.open();
			try {
				// A SyncID with no local jog is treated as done.
				Jog jog = jogHelper.fetchJogBySyncID(info.getLocalID());
				if (jog == null)
					return true;
				
				try {

					if (jog.getJogLogs() == null)
						jog.setJogLogs(jogHelper.fetchJogLogs(jog.getJogId()));
					if (jog.getBioLogs() == null)
						jog.setBioLogs(jogHelper.fetchBioLogs(jog.getJogId()));
					
					// These are last indexes (size minus 1), not counts, matching how the
					// last-synced indexes are stored.
					int rowCountJogLog = jog.getJogLogs().size() - 1;
					int rowCountBioLog = jog.getBioLogs().size() - 1;
					// Forces at least one request even when both indexes are already caught up.
					boolean firstPacket = true;
					// upload the logs in packets of LOGS_PER_PACKET until all are synced
					while(true) {
						
						if (jog.getLastSyncedJogLogIndex() >= rowCountJogLog && 
							jog.getLastSyncedBioLogIndex() >= rowCountBioLog && !firstPacket) {
							//all logs have been uploaded
							return true;
						}

						firstPacket = false;
						String xml = JogXmlSerializer.serialize(jog, SyncJogsThread.LOGS_PER_PACKET);
						// The XML is URL-encoded and posted as the single form field JogXml to
						// SvcSyncJog.aspx.
						xml = URLEncoder.encode(xml, "UTF-8");
						String data = URLEncoder.encode("JogXml", "UTF-8") + "=" + xml;
						byte[] buffer = data.getBytes("UTF8");
						URL url = new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcSyncJog.aspx");
						HttpURLConnection con = HttpUtil.postForm(url, buffer);
			            DocumentBuilder builder;
			            Document doc = null;
			            try {
					        BufferedInputStream in = new BufferedInputStream(con.getInputStream());
				            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					        doc = builder.parse(in);
			            } finally {					            
							// Disconnects after parsing, and also when reading or parsing throws.
							con.disconnect();
			            }
				        
			            //success/error message
				        NodeList list = doc.getElementsByTagName("success");
				        // A success element must come with a SyncID element that has a child node;
				        // otherwise the generic exception is thrown.
				        if (list != null && list.getLength() > 0) {

				        	//the response must carry the jog's SyncID
					        list = doc.getElementsByTagName("SyncID");
					        if (list == null || list.getLength() <= 0)
					        	throw new Exception("Unexpected error while syncing jogs. Please try again.");      
					        Node syncKey = list.item(0);
					        if (syncKey.getFirstChild() == null)
					        	throw new Exception("Unexpected error while syncing jogs. Please try again.");      

					        // Example: with 120 jog logs, rowCountJogLog is 119. From index 49,
					        // the total is 99, below 119, so the index becomes 99. On the next
					        // packet the total is 149, at least 119, so the index clamps to 119
					        // and the loop then exits.
					        long totalJogLogsSynced = jog.getLastSyncedJogLogIndex() + SyncJogsThread.LOGS_PER_PACKET;
					        long totalBioLogsSynced = jog.getLastSyncedBioLogIndex() + SyncJogsThread.LOGS_PER_PACKET;
					        
					        // Status 1 is set only once both totals reach their last index.
					        if (totalJogLogsSynced >= rowCountJogLog &&
					        	totalBioLogsSynced >= rowCountBioLog) {
					        	
					        	//this is the last chunk of logs to upload
			        			jog.setSyncStatus(1);
					        	
					        }
					        
					        if (totalJogLogsSynced >= rowCountJogLog) {
					        	//the total logs that have been synced >= the current count
				        		//Just in case jog logs have been added since last sync, set last synced 
				        		//index to current index
					        	jog.setLastSyncedJogLogIndex(rowCountJogLog);
					        } else {
					        	//there are more jog logs to sync
					        	jog.setLastSyncedJogLogIndex(jog.getLastSyncedJogLogIndex() + LOGS_PER_PACKET);
					        }
					        
					        if (totalBioLogsSynced >= rowCountBioLog){
					        	//the total logs that have been synced >= the current count
				        		//Just in case bio logs have been added since last sync, set last synced 
				        		//index to current index
					        	jog.setLastSyncedBioLogIndex(rowCountBioLog);
					        } else {
					        	//there are more bio logs to sync
					        	jog.setLastSyncedBioLogIndex(jog.getLastSyncedBioLogIndex() + LOGS_PER_PACKET);
					        }					       						        
					        
					       	// An empty user name is filled from the current identity before
					       	// saving.
					       	if (jog.getUserName() == null || StringUtil.stringEquals(jog.getUserName(), ""))
						        jog.setUserName(Identity.getCurrent().getUserName());

					       	// Progress is saved after each packet, so a later failure leaves the
					       	// last accepted indexes in the database.
					       	jogHelper.updateJog(jog);

							// notify the handler
							Message msg = new Message();
							msg.what = SyncJogsThread.MESSAGE_JOG_SYNCED;
							Bundle bundle = new Bundle();
							bundle.putLong("JogId", jog.getJogId());
							bundle.putString("SyncID", jog.getSyncID());
							bundle.putString("UserName", jog.getUserName());
							bundle.putInt("SyncAction", SyncJogsThread.SYNC_ACTION_UPLOAD);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
							
				        } else {
					        //some other error occurred
					        list = doc.getElementsByTagName("error");
					        if (list != null && list.getLength() > 0) {
					        	
					        	Node error = list.item(0);
					        	if (error.getFirstChild() != null) {
					        		String errorMsg = error.getFirstChild().getNodeValue();
					        		// A "not authenticated" error ends this upload with false
					        		// after MESSAGE_AUTHENTICATE, without passing through the
					        		// catch, so sync status 2 is not set.
					        		if (errorMsg != null && errorMsg.toLowerCase(Locale.ROOT).contains("not authenticated"))
					        		{
										Message msg = new Message();
										msg.what = SyncJogsThread.MESSAGE_AUTHENTICATE;
										mHandler.sendMessage(msg);
										return false;
					        		}
					        		else
					        			throw new Exception(errorMsg);
					        	} else {
					        		throw new Exception("Unexpected error while syncing jogs. Please try again.");
					        	}
					        	
					        } else {
					           	//some other error occurred
					        	throw new Exception("Unexpected error while syncing jogs. Please try again.");
					        }
				        }				        
					}
				} catch(Exception ex) {
					// Any other exception marks the jog with status 2, saves it, and rethrows to
					// the synchronizer.
					jog.setSyncStatus(2);
					jogHelper.updateJog(jog);
					throw ex;
				}
				
			} finally {
				jogHelper.close();
			}
			
		}
		
	}
	
	class SyncSasquatchProgressListener implements EventListener<SasquatchSyncProgressEventArgs> {

		/**
		 * Forwards the synchronizer's file progress and file count unchanged as arg1 and arg2.
		 */
		public void onNotify(Object invoker, SasquatchSyncProgressEventArgs args) {
			Message msg = new Message();
			msg.what = SyncJogsThread.MESSAGE_PROGRESS;
			msg.arg1 = args.getFileProgress();
			msg.arg2 = args.getFileCount();
			mHandler.sendMessage(msg);
			
		}
		
	}

	/**
	 * Logs in with the stored user name and password only when both are non-empty and the password
	 * is neither marker value. Login exceptions are ignored, and the adapter is closed either way.
	 */
	private void loginLegacyUser()
	{
		JogDbAdapter jogHelper = new JogDbAdapter(mContext);
		jogHelper.open();
		try
		{
			//Get credentials from Preferences table
			Preferences prefs = jogHelper.fetchOrCreatePreferences();
			if (prefs.getUserName() != null && !StringUtil.stringEquals(prefs.getUserName(), "") &&
				prefs.getPassword() != null && !StringUtil.stringEquals(prefs.getPassword(), "") &&
				!StringUtil.stringEquals(prefs.getPassword(), "***LOGGED_IN***") &&
				!StringUtil.stringEquals(prefs.getPassword(), "***LOGGED_OUT***") )
			{
				try
				{
					new JogTrackerPostLoginRequest(prefs.getUserName(), prefs.getPassword()).execute();
				}
				catch(Exception ex)
				{
					//login failures are ignored
				}
			}
		}
		finally
		{
			jogHelper.close();
		}
	}

}
