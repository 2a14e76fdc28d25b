/*
 * Keeps a local database of file records, read and written through SasquatchDbAdapter, in step
 * with a remote service, and lets the app record local adds, edits and deletes for the next sync
 * to push out. sync works through each file type code in turn: it first uploads local changes,
 * then applies server deletions, asks the listener to remove deleted files, pulls new and changed
 * metadata, and finally asks the listener to store downloaded content. Each public method opens
 * its own adapter and closes it in finally, while the private phases share the one adapter opened
 * by sync. The flags on each record (IsUploaded, IsDownloaded, IsDownloadDeferred,
 * IsContentUpdated, IsDeleted) are the shared state that hands a record from one phase to the
 * next. The time of the last completed sync is kept in the default SharedPreferences and sets the
 * start of the next incremental sync.
 */
package com.bribero.sasquatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bribero.core.date.DateUtil;
import com.bribero.core.event.EventListener;
import com.bribero.core.event.IndeterminateProgressEventArgs;
import com.bribero.core.http.HttpException;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.Format;
import com.bribero.core.text.StringUtil;
import com.bribero.sasquatch.model.ApplicationFile;
import com.bribero.sasquatch.model.ApplicationFileCriteria;
import com.bribero.sasquatch.model.SasquatchDbAdapter;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Synchronizes the local Sasquatch file catalog with the Sasquatch service.
 */
public class SasquatchSynchronizer implements Serializable {

	/**
	 * No instance fields are declared, so serializing an instance carries no sync state; the last
	 * sync time lives in SharedPreferences instead.
	 */
	private static final long serialVersionUID = -4031872757956033585L;

	/**
	 * Store code sent with every begin and confirm purchase request made by this class.
	 */
	public static final String GOOGLE_PLAY_STORE_CODE = "GooglePlay";
	
	/**
	 * Modes for sync(): SYNC_IF_DUE runs an incremental sync only when a day has passed since the
	 * last saved sync time, and SYNC_NOW always runs an incremental sync.
	 */
	public static final int SYNC_IF_DUE = 0;
	public static final int SYNC_NOW = 1;
	/**
	 * SYNC_FULL asks the server for everything since the epoch but keeps local records. SYNC_RESET
	 * first deletes all local records, so local changes not yet uploaded are gone before the
	 * upload phase looks for them.
	 */
	public static final int SYNC_FULL = 2;
	public static final int SYNC_RESET = 3;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic, which fits because it is
	 * below Integer.MAX_VALUE of about 2.1 billion.
	 */
	private static final long SYNC_INTERVAL_MILLIS = 1000 * 60 * 60 * 24; // 1 day
	/**
	 * Page size for both server queries and local batch reads in every sync phase.
	 */
	private static final int BATCH_PAGE_SIZE = 100;

	/**
	 * volatile makes the double-checked locking in getSynchronizer publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile SasquatchSynchronizer singleton;

	/**
	 * Lazily creates the shared instance; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static SasquatchSynchronizer getSynchronizer() {
		if (singleton == null) {
			synchronized (SasquatchSynchronizer.class) {
				if (singleton == null) {
					singleton = new SasquatchSynchronizer();
				}
			}
		}
		return singleton;
	}

	/**
	 * Runs one sync pass over every entry of fileTypeCodes. listener is required; progressListener
	 * and cancelListener may be null. A cancel returns quietly, with no exception and no new last
	 * sync time, so the next incremental pass covers the same range again. A null userName skips
	 * the private and admin server queries.
	 */
	public void sync(Context context, String[] fileTypeCodes, boolean isAdmin, int mode, String userName, 
			SasquatchSyncListener listener, EventListener<SasquatchSyncProgressEventArgs> progressListener, 
			AsyncCancelListener cancelListener) throws Exception {

		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
		// Example: last sync at 08:00 and now 11:00 the same day gives 11:00 < 08:00 + 24 h, so
		// the method returns before opening the database. A date that was never saved reads as 0,
		// so the first call is always due.
		if (mode == SYNC_IF_DUE) {
			long lastSyncDate = getLastSyncDate(context);
			if (System.currentTimeMillis() < lastSyncDate + SYNC_INTERVAL_MILLIS) {
				return;
			}
		}
		
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {

			if (mode == SYNC_RESET) {
				// delete all local records
				dbAdapter.deleteApplicationFiles();
			}
			
			// Read before any phase runs; SYNC_FULL and SYNC_RESET ignore it and start from the
			// epoch.
			Date lastSyncDate = new Date(getLastSyncDate(context));
			Date syncSince;
			if (mode == SYNC_FULL || mode == SYNC_RESET) {
				// always do complete sync
				syncSince = new Date(0);
			} else {
				// incremental sync
				syncSince = lastSyncDate;
			}

			// push changes to server
			for (int n = 0; n < fileTypeCodes.length; n += 1) {
				// Checked before each file type so a cancel takes effect between types; each phase
				// also checks before every record.
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				String fileTypeCode = fileTypeCodes[n];
				// All types are uploaded before any download, so local edits and deletions reach
				// the server before server metadata overwrites the same records below.
				syncUpload(context, dbAdapter, fileTypeCode, userName, listener, progressListener, cancelListener);
			}

			// Download changes since last sync.
			// Impossible to get a truly accurate timestamp so use the before time to be safe.
			long currentServerTime = getServerTime();

			// Within each type the order matters. syncGetDeleted flags records as deleted and not
			// downloaded, which is exactly what syncDelete selects. syncGetChanges then leaves
			// deleted records alone, and syncDownload picks only records that are neither deleted
			// nor deferred.
			for (int n = 0; n < fileTypeCodes.length; n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				String fileTypeCode = fileTypeCodes[n];
				
				// delete files that were deleted on the server
				syncGetDeleted(dbAdapter, fileTypeCode, syncSince, false, isAdmin, progressListener, cancelListener);
				// The second pass, with isUserFiles true, fetches the user's private files, or
				// admin files when isAdmin is set; without a user name only the shared list is
				// queried.
				if (userName != null) {
					syncGetDeleted(dbAdapter, fileTypeCode, syncSince, true, isAdmin, progressListener, cancelListener);					
				}
				// delete files marked for deletion
				syncDelete(context, dbAdapter, fileTypeCode, userName, listener, progressListener, cancelListener);
				// get new and updated files
				syncGetChanges(context, dbAdapter, fileTypeCode, syncSince, false, isAdmin, listener, progressListener, cancelListener);
				if (userName != null) {
					syncGetChanges(context, dbAdapter, fileTypeCode, syncSince, true, isAdmin, listener, progressListener, cancelListener);
				}
				// download files where content has been updated
				syncDownload(context, dbAdapter, fileTypeCode, userName, listener, progressListener, cancelListener);
			}			

			// The date is saved only when every phase finished without a cancel; an exception
			// skips this step too, so a failed pass is repeated from the old date.
			if (cancelListener != null && cancelListener.getIsCancelled()) {
				return;
			}
			// The server time taken before the download phases, not the time now, becomes the next
			// syncSince, so server changes made while the phases ran are fetched again next time.
			saveLastSyncDate(context, currentServerTime);

		} catch (Exception ex) {
			// Logs and rethrows the same exception; the finally block still closes the adapter.
			Log.e(this.getClass().getName(), "Exception thrown while synchronizing.", ex);
			throw ex;
		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * Storing 0 makes the next SYNC_IF_DUE call run, and makes the next incremental sync ask for
	 * all changes since the epoch.
	 */
	public void resetLastSyncDate(Context context) {
		saveLastSyncDate(context, 0);
	}
	
	/**
	 * Fetches and hands over the content of one record found by file name, such as one that
	 * syncGetChanges marked for deferred download and syncDownload therefore skipped. If
	 * IsContentUpdated is false, no request is made and the listener receives null content with
	 * that flag false. Once the listener accepts, the record is marked downloaded and no longer
	 * deferred.
	 */
	public void downloadDeferred(Context context, String fileName, 
			SasquatchSyncListener listener, EventListener<SasquatchDownloadProgressEventArgs> progressListener, 
			AsyncCancelListener cancelListener) throws Exception {
		
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
		Log.d(SasquatchSynchronizer.class.getName() + "::downloadDeferred", "fileName = " + fileName);
		
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByFileName(fileName);
			// getDownloadProgressListener supplies the
			// EventListener<IndeterminateProgressEventArgs> that the content request reports to;
			// the wrapper is built from this record and progressListener.
			DownloadProgressListener downloadProgressListener = new DownloadProgressListener(applicationFile, progressListener);
			// if the file is new download file
			String content = null;
			if (applicationFile.getIsContentUpdated()) {
				// get the file from the server
				ApplicationFileDTO applicationFileDTO = downloadApplicationFile(context, applicationFile, listener, 
						downloadProgressListener.getDownloadProgressListener(), cancelListener);
				if (applicationFileDTO != null) {
					content = applicationFileDTO.getContent();
				}
			}
			SasquatchLocalFile localFile = new SasquatchLocalFile();
			localFile.setLocalID(applicationFile.getLocalID());
			localFile.setFileTypeCode(applicationFile.getFileTypeCode());
			localFile.setFileName(applicationFile.getFileName());
			localFile.setContentType(applicationFile.getContentType());
			localFile.setIsPublished(applicationFile.getIsPublished());
			localFile.setIsContenUpdated(applicationFile.getIsContentUpdated());
			localFile.setContent(content);
			// write the file to local storage
			

			if (!listener.onDownloadFile(context, localFile)) {
				throw new SasquatchClientNackException("onDownloadFile() returned false");
			}
			if (StringUtil.isNullOrEmpty(localFile.getLocalID())) {
				throw new RuntimeException("The LocalID property of the SasquatchLocalFile must be set by SasquatchSyncListener.onDownloadFile().");
			}
			Log.d(SasquatchSynchronizer.class.getName() + "::downloadDeferred", "onDownloadFile returned true.");

			// The LocalID chosen by the listener is stored so that later updateFile, deleteFile
			// and purgeFile calls can find this record by it.
			applicationFile.setLocalID(localFile.getLocalID());
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			dbAdapter.updateApplicationFile(applicationFile);

		} finally {
			dbAdapter.close();
		}
		
	}
	
	/**
	 * Same flow as downloadDeferred, but the content request always carries the caller's purchase
	 * data, whatever the record's access level, instead of asking the listener through
	 * onQueryPurchaseInfo.
	 */
	public void downloadProtected(Context context, String fileName, String productSku, String verificationToken, 
			String storeCode, String purchaseInfo, String signature, SasquatchSyncListener listener, 
			EventListener<SasquatchDownloadProgressEventArgs> progressListener, AsyncCancelListener cancelListener) 
					throws Exception {
		
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByFileName(fileName);
			DownloadProgressListener downloadProgressListener = new DownloadProgressListener(applicationFile, progressListener);
			// if the file is new download file
			String content = null;
			// When the content is not flagged as updated, no purchase request is sent and the
			// listener gets null content.
			if (applicationFile.getIsContentUpdated()) {

				// get the file from the server
				SasquatchGetProtectedApplicationFileRequest request = 
						new SasquatchGetProtectedApplicationFileRequest(applicationFile.getSyncUUID(), productSku, 
								verificationToken, storeCode, purchaseInfo, signature);
				request.getOnProgress().addListener(downloadProgressListener.getDownloadProgressListener());
				request.setCancelListener(cancelListener);
				ApplicationFileDTO applicationFileDTO = request.execute();
				if (applicationFileDTO != null) {
					content = applicationFileDTO.getContent();
				}
			}
			SasquatchLocalFile localFile = new SasquatchLocalFile();
			localFile.setLocalID(applicationFile.getLocalID());
			localFile.setFileTypeCode(applicationFile.getFileTypeCode());
			localFile.setFileName(applicationFile.getFileName());
			localFile.setContentType(applicationFile.getContentType());
			localFile.setIsPublished(applicationFile.getIsPublished());
			localFile.setIsContenUpdated(applicationFile.getIsContentUpdated());
			localFile.setContent(content);
			// write the file to local storage

			if (!listener.onDownloadFile(context, localFile)) {
				throw new SasquatchClientNackException("onDownloadFile() returned false");
			}
			if (StringUtil.isNullOrEmpty(localFile.getLocalID())) {
				throw new RuntimeException("The LocalID property of the SasquatchLocalFile must be set by SasquatchSyncListener.onDownloadFile().");
			}

			applicationFile.setLocalID(localFile.getLocalID());
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			dbAdapter.updateApplicationFile(applicationFile);

		} finally {
			dbAdapter.close();
		}	
	}
	
	/**
	 * Asks the service to start a purchase of sku, with GOOGLE_PLAY_STORE_CODE as the store, and
	 * returns the verification token from its reply; confirmPurchase and downloadProtected each
	 * take such a token.
	 */
	public String beginPurchase(String sku) throws Exception {
		
		BeginPurchaseDTO beginPurchaseDTO = new BeginPurchaseDTO();
		beginPurchaseDTO.setProductSku(sku);
		beginPurchaseDTO.setStoreCode(GOOGLE_PLAY_STORE_CODE);
		SasquatchPostBeginPurchaseRequest request = new SasquatchPostBeginPurchaseRequest(beginPurchaseDTO);
		return request.execute().getVerificationToken();
	}
	
	/**
	 * Reports a completed store purchase to the service with the store's purchase data and
	 * signature; the reply is discarded.
	 */
	public void confirmPurchase(String productSku, String verificationToken, String purchaseInfo, String signature) throws Exception {
		
		ConfirmPurchaseDTO confirmPurchaseDTO = new ConfirmPurchaseDTO();
		confirmPurchaseDTO.setProductSku(productSku);
		confirmPurchaseDTO.setVerificationToken(verificationToken);
		confirmPurchaseDTO.setStoreCode(GOOGLE_PLAY_STORE_CODE);
		confirmPurchaseDTO.setPurchaseInfo(purchaseInfo);
		confirmPurchaseDTO.setSignature(signature);
		SasquatchPostConfirmPurchaseRequest request = new SasquatchPostConfirmPurchaseRequest(confirmPurchaseDTO);
		request.execute();
	}
	
	/**
	 * Inserts or overwrites the record for syncUUID as already in step with the server at version
	 * lastUpdated: uploaded, downloaded and with nothing pending. The next syncGetChanges flags
	 * new content only if the server timestamp is later than lastUpdated or the file name differs.
	 */
	public void addOrUpdateFileWithKnownVersion(Context context, String syncUUID, String lastUpdated, String localID, String fileTypeCode, String userName, String fileName, String accessLevelCode, String contentType, boolean isPublished) {
		
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			boolean isNew = false;
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileBySyncUUID(syncUUID);
			// A missing record is inserted; an existing one, even one flagged deleted, is
			// overwritten and undeleted.
			if (applicationFile == null) {
				isNew = true;
				applicationFile = new ApplicationFile();
			}
			applicationFile.setSyncUUID(syncUUID);
			applicationFile.setFileTypeCode(fileTypeCode);
			applicationFile.setFileName(fileName);
			applicationFile.setUserName(userName);
			applicationFile.setTimestamp(lastUpdated);
			applicationFile.setAccessLevelCode(accessLevelCode);
			applicationFile.setContentType(contentType);
			applicationFile.setIsPublished(isPublished);
			applicationFile.setLocalID(localID);
			applicationFile.setIsUploaded(true);		
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			applicationFile.setIsDeleted(false);
			if (isNew) {
				dbAdapter.insertApplicationFile(applicationFile);
			} else {
				dbAdapter.updateApplicationFile(applicationFile);
			}
		} finally {
			dbAdapter.close();
		}
	}
	
	/**
	 * Looks up by LocalID only and reports whether any record matched.
	 */
	public boolean fileExists(Context context, String localID) {
		
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			return dbAdapter.fetchApplicationFileByLocalID(localID) != null;
		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * Registers a file created locally with a fresh random SyncUUID, the device's current time as
	 * its timestamp, and IsUploaded false, so the next sync's upload phase calls onUploadFile and
	 * posts it. It always inserts and never looks for an existing record.
	 */
	public void addFile(Context context, String localID, String fileTypeCode, String userName, String fileName, String accessLevelCode, String contentType, boolean isPublished) {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = new ApplicationFile();
			applicationFile.setSyncUUID(UUID.randomUUID().toString());
			applicationFile.setFileTypeCode(fileTypeCode);
			applicationFile.setFileName(fileName);
			applicationFile.setUserName(userName);
			applicationFile.setTimestamp(Format.formatCurrentDateISO());
			applicationFile.setAccessLevelCode(accessLevelCode);
			applicationFile.setContentType(contentType);
			applicationFile.setIsPublished(isPublished);
			applicationFile.setLocalID(localID);
			applicationFile.setIsUploaded(false);		
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			applicationFile.setIsDeleted(false);
			dbAdapter.insertApplicationFile(applicationFile);
		} finally {
			dbAdapter.close();
		}
		
	}	
	
	/**
	 * Records a local metadata edit and marks it for upload. It throws SasquatchConflictException
	 * when newer server content is still waiting to be downloaded, or when the stored timestamp is
	 * later than the device clock. Example: stored 10:05 and device time 10:00 give a negative
	 * compare, so the update is rejected.
	 */
	public void updateFile(Context context, String localID, String accessLevelCode, String contentType, boolean isPublished) throws SasquatchFileNotFoundException, SasquatchConflictException {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByLocalID(localID);
			if (applicationFile == null) {
				throw new SasquatchFileNotFoundException(localID);
			}
			String newTimestamp = Format.formatCurrentDateISO();
			if (applicationFile.getIsContentUpdated() || DateUtil.compareDateISO(newTimestamp, applicationFile.getTimestamp()) < 0) {
				throw new SasquatchConflictException("Sasquatch catalog has a newer version of " + applicationFile.getFileName());
			}
			applicationFile.setTimestamp(newTimestamp);
			applicationFile.setAccessLevelCode(accessLevelCode);
			applicationFile.setContentType(contentType);
			applicationFile.setIsPublished(isPublished);
			// set IsUploaded = false and it will be marked as uploaded when the upload is complete
			applicationFile.setIsUploaded(false);		
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			applicationFile.setIsDeleted(false);
			dbAdapter.updateApplicationFile(applicationFile);
		} finally {
			dbAdapter.close();
		}		
	}
	
	/**
	 * Soft delete: IsDeleted true and IsUploaded false make the next upload phase send the server
	 * delete request. IsDownloaded true keeps the record out of syncDelete, which selects only
	 * IsDownloaded false, so the listener is not asked to delete the local file.
	 */
	public void deleteFile(Context context, String localID) throws SasquatchFileNotFoundException {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByLocalID(localID);
			if (applicationFile == null) {
				throw new SasquatchFileNotFoundException(localID);
			}
			applicationFile.setIsUploaded(false);		
			applicationFile.setIsDownloaded(true);
			applicationFile.setIsDownloadDeferred(false);
			applicationFile.setIsContentUpdated(false);
			applicationFile.setIsDeleted(true);
			dbAdapter.updateApplicationFile(applicationFile);
		} finally {
			dbAdapter.close();
		}		
	}
	
	/**
	 * Removes the row outright and queues nothing for upload, so the server copy is untouched and
	 * a later full sync can bring the record back.
	 */
	public void purgeFile(Context context, String localID) throws SasquatchFileNotFoundException {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByLocalID(localID);
			if (applicationFile == null) {
				throw new SasquatchFileNotFoundException(localID);
			}
			dbAdapter.deleteApplicationFile(applicationFile.getApplicationFileID());
		} finally {
			dbAdapter.close();
		}				
	}
	
	/**
	 * A missing record throws SasquatchFileNotFoundException instead of returning false, so
	 * callers can tell an unknown file from one not yet downloaded.
	 */
	public boolean getIsDownloaded(Context context, String fileName) throws SasquatchFileNotFoundException {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			ApplicationFile applicationFile = dbAdapter.fetchApplicationFileByFileName(fileName);
			if (applicationFile == null) {
				Log.d(SasquatchSynchronizer.class.getName() + "::getIsDownloaded", fileName + " not in Sasquatch database.");
				throw new SasquatchFileNotFoundException(fileName);
			}
			Log.d(SasquatchSynchronizer.class.getName() + "::getIsDownloaded", fileName + " in Sasquatch database.");
			return applicationFile.getIsDownloaded();
		} finally {
			dbAdapter.close();
		}			
	}
	
	/**
	 * Returns null when no record has this LocalID, whereas updateFile, deleteFile and purgeFile
	 * throw in that case.
	 */
	public ApplicationFile getApplicationFile(Context context, String localID) {
		SasquatchDbAdapter dbAdapter = new SasquatchDbAdapter(context);
		dbAdapter.open();
		try {
			return dbAdapter.fetchApplicationFileByLocalID(localID);
		} finally {
			dbAdapter.close();
		}
	}

// -- private methods
	
	private long getLastSyncDate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when nothing has been saved, which sync treats as never synced.
		return prefs.getLong("com.bribero.sasquatch.pref.lastsyncdatemillis", 0);
	}
	
	private void saveLastSyncDate(Context context, long date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("com.bribero.sasquatch.pref.lastsyncdatemillis", date);
		// commit writes synchronously, so the new value is stored before sync returns.
		editor.commit();
	}

	/**
	 * Picks the server request by access level. Every level other than "Protected" uses the plain
	 * file request. For "Protected" the listener must fill in the purchase data through
	 * onQueryPurchaseInfo, and a false return throws before any request is sent.
	 */
	private ApplicationFileDTO downloadApplicationFile(Context context, ApplicationFile applicationFile, SasquatchSyncListener listener,
			EventListener<IndeterminateProgressEventArgs> progressListener, AsyncCancelListener cancelListener) throws Exception {
		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}
		if (!"Protected".equals(applicationFile.getAccessLevelCode())) {
			// public, private or admin files
			SasquatchGetApplicationFileRequest request = new SasquatchGetApplicationFileRequest(applicationFile.getSyncUUID());
			request.getOnProgress().addListener(progressListener);
			request.setCancelListener(cancelListener);
			return request.execute();
		} else {
			// protected file
			SasquatchPurchaseInfo purchaseInfo = new SasquatchPurchaseInfo();
			if (!listener.onQueryPurchaseInfo(context, applicationFile.getLocalID(), purchaseInfo))
			{
				throw new SasquatchClientNackException("onQueryPurchaseInfo() returned false");
			}
			SasquatchGetProtectedApplicationFileRequest request = new SasquatchGetProtectedApplicationFileRequest(applicationFile.getSyncUUID(), 
					purchaseInfo.getProductSku(), purchaseInfo.getVerificationToken(), purchaseInfo.getStoreCode(), 
					purchaseInfo.getPurchaseInfo(), purchaseInfo.getSignature());
			request.getOnProgress().addListener(progressListener);
			request.setCancelListener(cancelListener);
			return request.execute();
		}
	}
	
	/**
	 * The only place progress events are built; with a null listener every report does nothing.
	 */
	private void doSyncProgress(EventListener<SasquatchSyncProgressEventArgs> listener, int operation, String category, int numberCompleted, int totalNumber) {
		if (listener != null) {
			SasquatchSyncProgressEventArgs args = new SasquatchSyncProgressEventArgs(operation, category, numberCompleted, totalNumber);
			listener.onNotify(this, args);
		}
	}
	
	// progress operation 0: getting changes
	private void syncGetChanges(Context context, SasquatchDbAdapter dbAdapter, String fileTypeCode, Date syncSince, boolean isUserFiles, boolean isAdmin, SasquatchSyncListener listener, EventListener<SasquatchSyncProgressEventArgs> progressListener, AsyncCancelListener cancelListener)
			throws Exception {
		// Pages from 1 upward, one request per page, until the server returns an empty page; the
		// page number is advanced as each request is built.
		int pageNumber = 1;
		for (;;) {
			// Each page is announced as 0 of 0 before the request, then 0 of size, then n of size
			// for each record with n starting at 0, so a page of 100 reports 0 through 99 and
			// never 100 of 100.
			doSyncProgress(progressListener, 0, fileTypeCode, 0, 0);

			// get batch of catalog entries from the server
			List<ApplicationFileDTO> applicationFileList;
			// isUserFiles selects the private list, or the admin list when isAdmin is true;
			// otherwise the shared application file list is used.
			if (isUserFiles) {
				if (isAdmin) {
					applicationFileList = new SasquatchGetAdminFilesRequest(fileTypeCode, syncSince, pageNumber++,
							BATCH_PAGE_SIZE).execute();
				} else {
					applicationFileList = new SasquatchGetPrivateFilesRequest(fileTypeCode, syncSince, pageNumber++,
							BATCH_PAGE_SIZE).execute();
				}
			} else {
				applicationFileList = new SasquatchGetApplicationFilesRequest(fileTypeCode, syncSince, pageNumber++,
						BATCH_PAGE_SIZE).execute();
			}
					
			if (applicationFileList.size() == 0) {
				// no more data to process
				break;
			}
			doSyncProgress(progressListener, 0, fileTypeCode, 0, applicationFileList.size());
			
			for (int n = 0; n < applicationFileList.size(); n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				doSyncProgress(progressListener, 0, fileTypeCode, n, applicationFileList.size());
				// try to fetch indicated record
				ApplicationFileDTO applicationFileDTO = applicationFileList.get(n);
				ApplicationFile localApplicationFile = dbAdapter.fetchApplicationFileBySyncUUID(applicationFileDTO
						.getSyncUUID());

				Log.d(SasquatchSynchronizer.class.getName() + "::syncGetChanges()", 
						"SyncUUID: " + applicationFileDTO.getSyncUUID() + ", FileName: " + applicationFileDTO.getFileName());
				
				boolean isNew = false;
				// A record not yet known locally gets an empty LocalID and IsContentUpdated true,
				// so syncDownload will fetch its content and the listener will supply a LocalID.
				if (localApplicationFile == null) {
					Log.d(SasquatchSynchronizer.class.getName() + "::syncGetChanges()", 
							"File not found in Sasquatch database. (localFile is null)");
					localApplicationFile = new ApplicationFile();
					isNew = true;
					localApplicationFile
					.setSyncUUID(applicationFileDTO.getSyncUUID());
					localApplicationFile
					.setFileTypeCode(applicationFileDTO.getFileTypeCode());
					localApplicationFile.setUserName(applicationFileDTO.getUserName());
					localApplicationFile.setLocalID("");
					localApplicationFile.setIsContentUpdated(true);
				} else {
					Log.d(SasquatchSynchronizer.class.getName() + "::syncGetChanges()", 
							"localFile.TimeStamp: " + localApplicationFile.getTimestamp() + ", serverFile.TimeStamp: " 
							+ applicationFileDTO.getTimestamp());
					// Once set, IsContentUpdated stays true until a download clears it, even if
					// this page shows no change. Example: a local timestamp earlier than the
					// server's gives a negative compare and flags the content; equal timestamps
					// with a renamed file also flag it.
					if (!localApplicationFile.getIsContentUpdated()) {
						localApplicationFile.setIsContentUpdated(DateUtil.compareDateISO(
								localApplicationFile.getTimestamp(), applicationFileDTO
								.getTimestamp()) < 0
								|| !localApplicationFile.getFileName().equals(applicationFileDTO.getFileName()));
					}
				}

				// Records flagged deleted keep their local state and are not saved, so server
				// metadata cannot revive a deleted record.
				if (!localApplicationFile.getIsDeleted()) {
					localApplicationFile
					.setFileName(applicationFileDTO.getFileName());
					localApplicationFile.setTimestamp(applicationFileDTO
							.getTimestamp());
					localApplicationFile
					.setAccessLevelCode(applicationFileDTO.getAccessLevelCode());
					localApplicationFile.setContentType(applicationFileDTO.getContentType());
					localApplicationFile
							.setFileSize(applicationFileDTO.getFileSize());
					localApplicationFile.setIsPublished(applicationFileDTO
							.getIsPublished());
					localApplicationFile.setIsUploaded(true);
					// Clearing IsDownloaded hands the record to syncDownload, unless
					// onQueryDeferDownload says to defer this file type, which leaves it for
					// downloadDeferred.
					localApplicationFile.setIsDownloaded(false);
					localApplicationFile
							.setIsDownloadDeferred(listener
									.onQueryDeferDownload(context, fileTypeCode));
					localApplicationFile.setIsDeleted(false);
					if (isNew) {
						dbAdapter.insertApplicationFile(localApplicationFile);
					} else {
						dbAdapter.updateApplicationFile(localApplicationFile);
					}
				}
			}
		}
	}

	// progress operation 1: getting deleted files
	private void syncGetDeleted(SasquatchDbAdapter dbAdapter, String fileTypeCode, Date syncSince,
			boolean isUserFiles, boolean isAdmin, EventListener<SasquatchSyncProgressEventArgs> progressListener,
			AsyncCancelListener cancelListener) throws Exception {
		// Same paging and progress pattern as syncGetChanges, using operation code 1.
		int pageNumber = 1;
		for (;;) {
			doSyncProgress(progressListener, 1, fileTypeCode, 0, 0);

			// get batch of catalog entries from the server
			List<DeletedFileDTO> deletedFileList;
			if (isUserFiles) {
				if (isAdmin) {
					deletedFileList = new SasquatchGetDeletedAdminFilesRequest(fileTypeCode, syncSince, pageNumber++, BATCH_PAGE_SIZE).execute();
				} else {
					deletedFileList = new SasquatchGetDeletedPrivateFilesRequest(fileTypeCode, syncSince, pageNumber++, BATCH_PAGE_SIZE).execute();					
				}
			} else {
				deletedFileList = new SasquatchGetDeletedFilesRequest(fileTypeCode, syncSince, pageNumber++, BATCH_PAGE_SIZE).execute();
			}
			
			if (deletedFileList.size() == 0) {
				// no more data to process
				break;
			}
			doSyncProgress(progressListener, 1, fileTypeCode, 0, deletedFileList.size());
			
			for (int n = 0; n < deletedFileList.size(); n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				doSyncProgress(progressListener, 1, fileTypeCode, n, deletedFileList.size());
				// try to fetch indicated record
				DeletedFileDTO deletedFileDTO = deletedFileList.get(n);
				ApplicationFile applicationFile = dbAdapter.fetchApplicationFileBySyncUUID(deletedFileDTO.getSyncUUID());
				boolean isNew = false;
				// A deletion for a file never seen locally is still stored as a placeholder row,
				// so syncDelete handles it like any other deleted record and resolves its empty
				// LocalID through onQueryLocalID.
				if (applicationFile == null) {
					// this is a file we don't know about so get the info
					applicationFile = new ApplicationFile();
					isNew = true;
					applicationFile.setSyncUUID(deletedFileDTO.getSyncUUID());
					applicationFile.setFileTypeCode(deletedFileDTO.getFileTypeCode());
					applicationFile.setUserName(deletedFileDTO.getUserName());
					applicationFile.setLocalID("");
					applicationFile.setIsContentUpdated(true);
					applicationFile.setFileName(deletedFileDTO.getFileName());
					applicationFile.setTimestamp(deletedFileDTO.getTimestamp());
					applicationFile.setAccessLevelCode("Private"); // This may be wrong
					applicationFile.setContentType("text/plain");;
					applicationFile.setFileSize(0);
					applicationFile.setIsPublished(true);
					applicationFile.setIsUploaded(true);
					applicationFile.setIsDownloadDeferred(false);;
				}
				// IsDownloaded false together with IsDeleted true is the selection syncDelete
				// uses, so every record handled here is passed to onDeleteFile later in the same
				// sync.
				applicationFile.setIsDownloaded(false);
				applicationFile.setIsDeleted(true);
				if (isNew) {
					dbAdapter.insertApplicationFile(applicationFile);
				} else {
					dbAdapter.updateApplicationFile(applicationFile);
				}
			}
		}
	}

	// progress operation 2: uploading
	private void syncUpload(Context context, SasquatchDbAdapter dbAdapter, String fileTypeCode, String userName,
			SasquatchSyncListener listener, EventListener<SasquatchSyncProgressEventArgs> progressListener,
			AsyncCancelListener cancelListener) throws Exception {

		// Null for the first batch; afterwards it holds the ID of the last record handled and is
		// passed to fetchApplicationFiles with each later batch.
		Long lastApplicationFileID = null;
		for (;;) {
			doSyncProgress(progressListener, 2, fileTypeCode, 0, 0);

			// get batch of catalog entries from the local database
			ApplicationFileCriteria criteria = new ApplicationFileCriteria();
			criteria.setFileTypeCode(fileTypeCode);
			criteria.setUserName(userName);
			// Selects only records with local changes; each record handled below is set IsUploaded
			// true, so it no longer matches.
			criteria.setIsUploaded(false);
			List<ApplicationFile> applicationFileList = dbAdapter.fetchApplicationFiles(
					criteria, lastApplicationFileID, BATCH_PAGE_SIZE);
			
			if (applicationFileList.size() == 0) {
				// no more data to process
				break;
			}
			doSyncProgress(progressListener, 2, fileTypeCode, 0, applicationFileList.size());

			for (int n = 0; n < applicationFileList.size(); n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				doSyncProgress(progressListener, 2, fileTypeCode, n, applicationFileList.size());
				// pick up next record to process
				ApplicationFile applicationFile = applicationFileList.get(n);
				lastApplicationFileID = applicationFile.getApplicationFileID();
				// A locally deleted record sends only the delete request; the row stays, flagged
				// deleted, until it is purged.
				if (applicationFile.getIsDeleted()) {
					// delete
					new SasquatchDeleteApplicationFileRequest(
							applicationFile.getSyncUUID()).execute();
					applicationFile.setIsUploaded(true);
					dbAdapter.updateApplicationFile(applicationFile);
				} else {
					// new or updated
					SasquatchLocalFile localFile = new SasquatchLocalFile();
					localFile.setLocalID(applicationFile.getLocalID());
					localFile.setFileTypeCode(applicationFile.getFileTypeCode());
					localFile.setFileName(applicationFile.getFileName());
					localFile.setContentType(applicationFile.getContentType());
					localFile.setIsPublished(applicationFile.getIsPublished());
					// The listener fills in localFile's content; a false return stops the whole
					// sync with an exception.
					if (!listener.onUploadFile(context, localFile)) {
						throw new SasquatchClientNackException("onUploadFile() returned false");
					}
					// try to upload file
					ApplicationFileDTO applicationFileDTO = new ApplicationFileDTO(
							applicationFile);
					applicationFileDTO.setContent(localFile.getContent());
					SasquatchPostApplicationFileRequest request = new SasquatchPostApplicationFileRequest(applicationFileDTO);
					// A file missing on the server and an HTTP conflict both count as done and
					// still mark the record uploaded; any other HTTP error aborts the sync with
					// the record still pending.
					try {
						request.execute();
					} catch (FileNotFoundException ex) {
						// old file has been purged on the server
					} catch (HttpException ex) {
						if (ex.isConflict()) {
							// a newer version of the file exists on server, do nothing, later sync will get new version
						} else {
							throw ex;
						}
					}
					applicationFile.setIsUploaded(true);
					dbAdapter.updateApplicationFile(applicationFile);
				}
			}
		}
	}
	
	// progress operation 3: downloading
	private void syncDownload(Context context, SasquatchDbAdapter dbAdapter, String fileTypeCode, String userName,
			SasquatchSyncListener listener, EventListener<SasquatchSyncProgressEventArgs> progressListener,
			AsyncCancelListener cancelListener) throws Exception {

		// Selects records still to be stored locally, skipping deferred and deleted ones; each
		// handled record becomes IsDownloaded true, which drops it from the next batch.
		Long lastApplicationFileID = null;
		for (;;) {
			doSyncProgress(progressListener, 3, fileTypeCode, 0, 0);
			// get batch of catalog entries from the local database
			ApplicationFileCriteria criteria = new ApplicationFileCriteria();
			criteria.setFileTypeCode(fileTypeCode);
			criteria.setUserName(userName);
			criteria.setIsDownloaded(false); // files that have not been downloaded
			criteria.setIsDownloadDeferred(false); // files that are not marked for deferred download
			criteria.setIsDeleted(false); // files that have not been deleted

			List<ApplicationFile> applicationFileList = dbAdapter.fetchApplicationFiles(
					criteria, lastApplicationFileID, BATCH_PAGE_SIZE);
			
			if (applicationFileList.size() == 0) {
				// no more data to process
				break;
			}
			doSyncProgress(progressListener, 3, fileTypeCode, 0, applicationFileList.size());
			
			for (int n = 0; n < applicationFileList.size(); n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				doSyncProgress(progressListener, 3, fileTypeCode, n, applicationFileList.size());
				// pick up next record to process
				ApplicationFile applicationFile = applicationFileList.get(n);
				lastApplicationFileID = applicationFile.getApplicationFileID();

				// if the file is new download file
				String content = null;
				// Content is requested only for new or changed files; a metadata-only change
				// reaches the listener with null content and IsContentUpdated false, and no
				// per-file progress listener is attached here.
				if (applicationFile.getIsContentUpdated()) {
					// get the file from the server
					ApplicationFileDTO applicationFileDTO = downloadApplicationFile(context, applicationFile, listener, null, cancelListener);
					if (applicationFileDTO != null) {
						content = applicationFileDTO.getContent();
					}
				}
				SasquatchLocalFile localFile = new SasquatchLocalFile();
				localFile.setLocalID(applicationFile.getLocalID());
				localFile.setFileTypeCode(applicationFile.getFileTypeCode());
				localFile.setFileName(applicationFile.getFileName());
				localFile.setContentType(applicationFile.getContentType());
				localFile.setIsPublished(applicationFile.getIsPublished());
				localFile.setIsContenUpdated(applicationFile.getIsContentUpdated());
				localFile.setContent(content);
				// write the file to local storage

				if (!listener.onDownloadFile(context, localFile)) {
					throw new SasquatchClientNackException("onDownloadFile() returned false");
				}
				// As in downloadDeferred, a missing LocalID after the listener returns aborts the
				// sync.
				if (StringUtil.isNullOrEmpty(localFile.getLocalID())) {
					throw new RuntimeException("The LocalID property of the SasquatchLocalFile must be set by SasquatchSyncListener.onDownloadFile().");
				}

				applicationFile.setLocalID(localFile.getLocalID());
				applicationFile.setIsDownloaded(true);
				applicationFile.setIsDownloadDeferred(false);
				applicationFile.setIsContentUpdated(false);
				dbAdapter.updateApplicationFile(applicationFile);
			}
		}
	}
	
	// progress operation 4: deleting
	private void syncDelete(Context context, SasquatchDbAdapter dbAdapter, String fileTypeCode, String userName,
			SasquatchSyncListener listener, EventListener<SasquatchSyncProgressEventArgs> progressListener,
			AsyncCancelListener cancelListener) throws Exception {

		// Handles deletions that came from the server, meaning records flagged deleted that have
		// not yet been removed from local storage.
		Long lastApplicationFileID = null;
		for (;;) {
			doSyncProgress(progressListener, 4, fileTypeCode, 0, 0);
			
			// get batch of catalog entries from the local database
			ApplicationFileCriteria criteria = new ApplicationFileCriteria();
			criteria.setFileTypeCode(fileTypeCode);
			criteria.setUserName(userName);
			criteria.setIsDownloaded(false); // needed for get local ID
			criteria.setIsDeleted(true); // files that have been marked for deletion

			List<ApplicationFile> applicationFileList = dbAdapter.fetchApplicationFiles(criteria,
					lastApplicationFileID, BATCH_PAGE_SIZE);
			
			if (applicationFileList.size() == 0) {
				// no more data to process
				break;
			}
			doSyncProgress(progressListener, 4, fileTypeCode, 0, applicationFileList.size());
			
			for (int n = 0; n < applicationFileList.size(); n += 1) {
				if (cancelListener != null && cancelListener.getIsCancelled()) {
					return;
				}
				doSyncProgress(progressListener, 4, fileTypeCode, n, applicationFileList.size());
				// pick up next record to process
				ApplicationFile applicationFile = applicationFileList.get(n);
				lastApplicationFileID = applicationFile.getApplicationFileID();
				SasquatchLocalFile localFile = new SasquatchLocalFile();
				localFile.setLocalID(applicationFile.getLocalID());
				localFile.setFileTypeCode(applicationFile.getFileTypeCode());
				localFile.setFileName(applicationFile.getFileName());
				localFile.setContentType(applicationFile.getContentType());
				localFile.setIsPublished(applicationFile.getIsPublished());

				// Placeholder rows from syncGetDeleted have an empty LocalID. The listener maps
				// the file to one, and it is saved before onDeleteFile so that a later failure
				// does not lose it.
				if (StringUtil.isNullOrEmpty(localFile.getLocalID())) {
					localFile.setLocalID(listener.onQueryLocalID(context, localFile));
					if (StringUtil.isNullOrEmpty(localFile.getLocalID())) {
						throw new Exception("onQueryLocalID returned null or empty string.");
					}
					applicationFile.setLocalID(localFile.getLocalID());
					dbAdapter.updateApplicationFile(applicationFile);
				}
				if (!listener.onDeleteFile(context, localFile)) {
					throw new SasquatchClientNackException("onDeleteFile() returned false");
				}
				
				// IsDownloaded true drops the record from this selection, while IsDeleted stays
				// true so syncGetChanges keeps skipping it.
				applicationFile.setIsDownloaded(true);
				applicationFile.setIsDownloadDeferred(false);
				applicationFile.setIsContentUpdated(false);
				dbAdapter.updateApplicationFile(applicationFile);
			}
		}
	}

	/**
	 * Returns the service's current time in epoch milliseconds, which sync stores as the next
	 * syncSince.
	 */
	private long getServerTime() throws Exception {
		SasquatchGetCurrentTimeRequest request = new SasquatchGetCurrentTimeRequest();
		CurrentTimeDTO currentTimeDTO = request.execute();
		return currentTimeDTO.getCurrentTime().getTime();
	}
}
