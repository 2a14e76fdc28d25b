/*
 * Runs as a WorkManager background task that pushes unsynced jogs to the JogTracker server and
 * keeps local jogs in step with files tracked by SasquatchSynchronizer. doWork first checks the
 * network and gets a token for the Sasquatch host, either from storage or through a token
 * exchange. It then registers each unsynced jog as a file named by its sync ID plus ".empty" and
 * runs sync. During sync, syncListener uploads jogs in XML packets, stores downloaded jog headers
 * and deletes removed jogs, progressListener republishes progress, and cancelListener reports
 * stops. Each outcome is written both to the result Data and to a WorkStatus row in the jog
 * database.
 */
package com.bribero.jogtracker.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bribero.core.event.EventListener;
import com.bribero.core.http.HttpException;
import com.bribero.core.http.HttpUtil;
import com.bribero.core.lang.ExceptionUtil;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.core.os.AsyncCancelListener;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.client.AuthorizationDTO;
import com.bribero.jogtracker.client.JogTrackerGetJogRequest;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;
import com.bribero.jogtracker.client.JogTrackerPostSasquatchTokenRequest;
import com.bribero.jogtracker.core.LocalConfig;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.WorkStatus;
import com.bribero.jogtracker.serialization.JogXmlSerializer;
import com.bribero.mountie.AuthUtil;
import com.bribero.mountie.model.Authorization;
import com.bribero.sasquatch.SasquatchLocalFile;
import com.bribero.sasquatch.SasquatchPurchaseInfo;
import com.bribero.sasquatch.SasquatchRequest;
import com.bribero.sasquatch.SasquatchSyncListener;
import com.bribero.sasquatch.SasquatchSyncProgressEventArgs;
import com.bribero.sasquatch.SasquatchSynchronizer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncJogsWorker extends Worker {
    /**
     * These message codes go under OUTPUT_DATA_MESSAGE_CODE in progress and result Data, and they
     * are also saved as the WorkStatus row's last status code; doWork saves -1 when a run begins,
     * before any outcome is known.
     */
    public static final int MESSAGE_SUCCESS = 0;
    public static final int MESSAGE_ERROR = 1;
    public static final int MESSAGE_AUTHENTICATE = 2;
    public static final int MESSAGE_PROGRESS = 3;
    public static final int MESSAGE_CANCELLED = 4;
    public static final int MESSAGE_NO_NETWORK = 5;
    public static final int MESSAGE_SASQUATCH_AUTHENTICATE = 6;

    /**
     * Keys of the Data passed to setProgressAsync and Result; the file progress and count keys are
     * only filled alongside MESSAGE_PROGRESS.
     */
    public static final String OUTPUT_DATA_MESSAGE_CODE = "messageCode";
    public static final String OUTPUT_DATA_FILE_PROGRESS = "fileProgress";
    public static final String OUTPUT_DATA_FILE_COUNT = "fileCount";

    /**
     * doWork uses this value as the key for fetching or creating its WorkStatus row.
     */
    public static final String UNIQUE_WORK_NAME = "SyncJogs";
    /**
     * Given as the local ID of a downloaded file when the server answers that its SyncID is
     * unknown; onDownloadFile then returns true without touching the database.
     */
    public static final String LOCALID_JOG_MISSING_FROM_SERVER = "JOG_MISING_FROM_SERVER";

    /**
     * Passed to JogXmlSerializer as the packet limit and used to advance the synced indexes. For
     * example, with 120 jog logs (last index 119) and the synced index at -1, successive packets
     * move it to 49, then 99, then clamp it to 119.
     */
    public static final int LOGS_PER_PACKET = 50;

    /**
     * Set in doWork from the stored authorization or the token exchange, then passed to addFile
     * and sync and prefixed to reported errors; it is still null if a failure happens before
     * either source is read.
     */
    private String mSasquatchUserName;
    private final Context mContext;
    /**
     * Callbacks that SasquatchSynchronizer invokes during sync; each one opens its own
     * JogDbAdapter and closes it in a finally block.
     */
    private final SasquatchSyncListener syncListener = new SasquatchSyncListener() {
        // Uploads the jog whose SyncID equals the file's local ID, one packet per loop pass. It
        // returns true when no such jog exists. On any failure it saves sync status 2 and
        // rethrows.
        @Override
        public boolean onUploadFile(Context context, SasquatchLocalFile sasquatchLocalFile) throws Exception {

            Log.i(SyncJogsWorker.class.getName(), "Uploading jog "+sasquatchLocalFile.getLocalID());

            JogDbAdapter dbAdapter = new JogDbAdapter(mContext);
            dbAdapter.open();
            try {
                Document doc;
                Jog jog = dbAdapter.fetchJogBySyncID(sasquatchLocalFile.getLocalID());

                if (jog != null) {

                    try {
                        // Logs are loaded only when absent, so the size-based last indexes below
                        // never read a null list; an empty list gives -1.
                        if (jog.getJogLogs() == null) {
                            jog.setJogLogs(dbAdapter.fetchJogLogs(jog.getJogId()));
                        }
                        if (jog.getBioLogs() == null) {
                            jog.setBioLogs(dbAdapter.fetchBioLogs(jog.getJogId()));
                        }

                        int lastSyncableJogLogIndex = jog.getJogLogs().size() - 1;
                        int lastSyncableBioLogIndex = jog.getBioLogs().size() - 1;
                        // The jog itself goes up in the first packet, even with no logs left to send.
                        boolean firstPacket = true;

                        // The loop exits only once the first packet has been sent and neither
                        // synced index is behind its last index; otherwise it ends by throwing.
                        while (true) {
                            if (firstPacket || (jog.getLastSyncedJogLogIndex() < lastSyncableJogLogIndex) || (jog.getLastSyncedBioLogIndex() < lastSyncableBioLogIndex)) {
                                firstPacket = false;
                                // Between passes, the only jog state that changes is the pair of
                                // synced indexes advanced after each accepted packet.
                                String xmlString = JogXmlSerializer.serialize(jog, LOGS_PER_PACKET);

                                // The body holds a single form field, JogXml, with both name and
                                // value URL-encoded as UTF-8.
                                String data = URLEncoder.encode("JogXml", "UTF-8") + "=" + URLEncoder.encode(xmlString, "UTF-8");

                                byte[] requestData = data.getBytes(StandardCharsets.UTF_8);
                                HttpURLConnection urlConnection = null;

                                // The connection is disconnected in the finally block only after
                                // the response has been parsed, so the document is complete before
                                // the stream closes.
                                urlConnection = HttpUtil.postForm(new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcSyncJog.aspx"), requestData);
                                try {
                                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                    doc = db.parse(in);
                                } finally {
                                    urlConnection.disconnect();
                                }

                                // The response counts as successful only when it holds at least
                                // one success element; anything else goes to the error branch
                                // below.
                                boolean foundSuccess = (!(doc.getElementsByTagName("success") == null))
                                        && (doc.getElementsByTagName("success").getLength() > 0);

                                // A success response must also carry a SyncID element with
                                // content; without one, a generic exception is thrown, and the
                                // catch turns that into sync status 2.
                                if (foundSuccess) {
                                    NodeList nl = doc.getElementsByTagName("SyncID");
                                    if ((nl != null) && (nl.getLength() > 0)) {
                                        if (nl.item(0).getFirstChild() != null) {

                                            // Status 1 is set only when this packet reaches the
                                            // end of both lists. With the synced index at 99 and
                                            // the last index at 119, 99+50=149 is at least 119, so
                                            // the index clamps to 119. Otherwise it grows by
                                            // LOGS_PER_PACKET. The jog is saved after every
                                            // accepted packet, so the stored indexes match what
                                            // the server took even if a later packet fails.
                                            if (jog.getLastSyncedJogLogIndex() + LOGS_PER_PACKET >= lastSyncableJogLogIndex &&
                                                    jog.getLastSyncedBioLogIndex() + LOGS_PER_PACKET >= lastSyncableBioLogIndex) {
                                                jog.setSyncStatus(1);
                                            }
                                            if (jog.getLastSyncedJogLogIndex() + LOGS_PER_PACKET >= lastSyncableJogLogIndex) {
                                                jog.setLastSyncedJogLogIndex(lastSyncableJogLogIndex);
                                            } else {
                                                jog.setLastSyncedJogLogIndex(jog.getLastSyncedJogLogIndex() + LOGS_PER_PACKET);
                                            }
                                            if (jog.getLastSyncedBioLogIndex() + LOGS_PER_PACKET >= lastSyncableBioLogIndex) {
                                                jog.setLastSyncedBioLogIndex(lastSyncableBioLogIndex);
                                            } else {
                                                jog.setLastSyncedBioLogIndex(jog.getLastSyncedBioLogIndex() + LOGS_PER_PACKET);
                                            }
                                            // A jog with a null or empty user name takes the
                                            // current Identity's user name before it is saved.
                                            if (jog.getUserName() == null || StringUtil.stringEquals(jog.getUserName(), "")) {
                                                jog.setUserName(Identity.getCurrent().getUserName());
                                            }
                                            dbAdapter.updateJog(jog);
                                        } else {
                                            // no sync id
                                            throw new Exception("Unexpected error while syncing jogs. Please try again.");
                                        }
                                    } else {
                                        // no sync id
                                        throw new Exception("Unexpected error while syncing jogs. Please try again.");
                                    }
                                } else {
                                    // A response with neither a success element nor an error
                                    // element becomes a generic server error.
                                    if ((doc.getElementsByTagName("error") == null) || (doc.getElementsByTagName("error").getLength() <= 0)) {
                                        throw new Exception("Server error: " + "Unexpected error while syncing jogs. Please try again.");
                                    } else {
                                        // The first error element's text is the message. If it
                                        // contains "not authenticated" in any case, it is thrown
                                        // as NotAuthenticatedException; otherwise it is thrown as
                                        // a plain Exception with that text.
                                        String errorInfo = "";
                                        Node n = doc.getElementsByTagName("error").item(0);
                                        if (n.getFirstChild() != null) {
                                            errorInfo = n.getFirstChild().getNodeValue();
                                            if (errorInfo != null) {
                                                String lowerCaseError = errorInfo.toLowerCase(Locale.ROOT);
                                                if (lowerCaseError.contains("not authenticated")) {
                                                    throw new NotAuthenticatedException("Server error: " + errorInfo);
                                                }
                                            }
                                            throw new Exception("Server error: " + errorInfo);
                                        } else {
                                            throw new Exception("Server error: " + "Unexpected error while syncing jogs. Please try again.");
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // Every failure, authentication included, saves sync status 2 on the jog
                        // before the exception goes back to the synchronizer.
                        jog.setSyncStatus(2);
                        dbAdapter.updateJog(jog);
                        throw ex;
                    }
                }
                return true;
            } finally {
                dbAdapter.close();
            }
        }

        // Acts only when the synchronizer reports updated content. It takes the sync ID from the
        // file name, fetches the jog from the server and merges its header into a local jog. It
        // returns true on every path that does not throw.
        @Override
        public boolean onDownloadFile(Context context, SasquatchLocalFile sasquatchLocalFile) throws Exception {

            if (sasquatchLocalFile.getIsContentUpdated()) {
                JogDbAdapter dbAdapter = new JogDbAdapter(mContext);
                dbAdapter.open();
                try {

                    String jogSyncId = getJogSyncIdFromFileName(sasquatchLocalFile.getFileName());
                    // The local ID is set before the request, so both the lookup below and the
                    // synchronizer see the sync ID.
                    sasquatchLocalFile.setLocalID(jogSyncId);

                    Log.i(SyncJogsWorker.class.getName(), "Downloading jog "+sasquatchLocalFile.getLocalID());

                    JogTrackerGetJogRequest jogTrackerGetJogRequest = new JogTrackerGetJogRequest(jogSyncId, 0);

                    Jog downloadedJog;
                    try {
                        downloadedJog = jogTrackerGetJogRequest.execute();
                    } catch (Exception ex) {
                        // An "Unknown SyncID" server message sets the missing-jog local ID and
                        // reports success; any other failure propagates.
                        if (ex.getMessage().startsWith("Server error: Unknown SyncID:")) {
                            sasquatchLocalFile.setLocalID(LOCALID_JOG_MISSING_FROM_SERVER);
                            return true;
                        }
                        throw ex;
                    }

                    // An existing jog keeps its own logs, loading them if absent. A new jog starts
                    // with empty lists, so its synced indexes become -1 below.
                    Jog jog = dbAdapter.fetchJogBySyncID(sasquatchLocalFile.getLocalID());
                    if (jog != null) {
                        if (jog.getJogLogs() == null) {
                            jog.setJogLogs(dbAdapter.fetchJogLogs(jog.getJogId()));
                        }
                        if (jog.getBioLogs() == null) {
                            jog.setBioLogs(dbAdapter.fetchBioLogs(jog.getJogId()));
                        }
                    } else {
                        jog = new Jog();
                        jog.setSyncID(downloadedJog.getSyncID());
                        jog.setJogLogs(new ArrayList<>());
                        jog.setBioLogs(new ArrayList<>());
                    }

                    // Server header values overwrite the local ones; the logs themselves are not
                    // replaced, and the detail-downloaded flag is reset to false.
                    jog.setUserName(downloadedJog.getUserName());
                    jog.setJogDateMillis(downloadedJog.getJogDateMillis());
                    jog.setJogDate(downloadedJog.getJogDate());
                    jog.setBodyWeight(downloadedJog.getBodyWeight());
                    jog.setCachedTotalTime(downloadedJog.getCachedTotalTime());
                    jog.setCachedTotalDistanceMiles(downloadedJog.getCachedTotalDistanceMiles());
                    jog.setCachedTotalDistanceKm(downloadedJog.getCachedTotalDistanceKm());
                    jog.setCachedMaxSpeedKmPerHour(downloadedJog.getCachedMaxSpeedKmPerHour());
                    jog.setCachedAverageHeartRate(downloadedJog.getCachedAverageHeartRate());
                    jog.setCachedCalories(downloadedJog.getCachedCalories());
                    jog.setActivityType(downloadedJog.getActivityType());
                    jog.setTargetHeartRateLow(downloadedJog.getTargetHeartRateLow());
                    jog.setTargetHeartRateHigh(downloadedJog.getTargetHeartRateHigh());
                    jog.setTargetHeartRateMax(downloadedJog.getTargetHeartRateMax());
                    jog.setSourceVersionCode(downloadedJog.getSourceVersionCode());
                    jog.setIsJogDetailDownloaded(false);

                    // A jog id of 0 or more takes the update path; anything below 0 is inserted
                    // and given the id returned by the insert.
                    if (jog.getJogId() >= 0) {
                        dbAdapter.updateJog(jog);
                    } else {
                        long jogId = dbAdapter.insertJog(jog);
                        jog.setJogId(jogId);
                    }
                    // After the store, a second update marks the jog synced, with indexes at the
                    // last entries. For example, 30 local logs give 29, so a later upload of this
                    // jog sends only the first packet.
                    jog.setSyncStatus(1);
                    jog.setLastSyncedJogLogIndex(jog.getJogLogs().size() - 1);
                    jog.setLastSyncedBioLogIndex(jog.getBioLogs().size() - 1);
                    dbAdapter.updateJog(jog);
                } finally {
                    dbAdapter.close();
                }
            }
            return true;
        }

        // Deletes the local jog matching the file's local ID. It ignores a missing jog and always
        // returns true.
        @Override
        public boolean onDeleteFile(Context context, SasquatchLocalFile sasquatchLocalFile) {

            JogDbAdapter dbAdapter = new JogDbAdapter(mContext);
            dbAdapter.open();
            try {
                Jog jog = dbAdapter.fetchJogBySyncID(sasquatchLocalFile.getLocalID());
                if (jog != null) {
                    dbAdapter.deleteJog(jog.getJogId());
                }
            } finally {
                dbAdapter.close();
            }
            return true;
        }

        // The local ID is the file name with ".empty" and anything after it removed.
        @Override
        public String onQueryLocalID(Context context, SasquatchLocalFile sasquatchLocalFile) {

            return getJogSyncIdFromFileName(sasquatchLocalFile.getFileName());
        }

        // Downloads are never deferred.
        @Override
        public boolean onQueryDeferDownload(Context context, String s) {
            return false;
        }

        // Purchase info queries always return false.
        @Override
        public boolean onQueryPurchaseInfo(Context context, String s, SasquatchPurchaseInfo sasquatchPurchaseInfo) {
            return false;
        }
    };
    /**
     * Republishes each sync progress event as MESSAGE_PROGRESS, carrying the event's file progress
     * and file count.
     */
    private final EventListener<SasquatchSyncProgressEventArgs> progressListener = (sender, e) -> {

        setProgressAsync(new Data.Builder()
                .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_PROGRESS)
                .putInt(OUTPUT_DATA_FILE_PROGRESS, e.getFileProgress())
                .putInt(OUTPUT_DATA_FILE_COUNT, e.getFileCount())
                .build());
    };
    /**
     * Reports the worker's stopped state, so the synchronizer can check for cancellation while it
     * syncs.
     */
    private final AsyncCancelListener cancelListener = this::isStopped;

    /**
     * The context is kept for the database, authorization and synchronizer calls made in doWork
     * and in the listeners.
     */
    public SyncJogsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        LocalConfig.init();

        String sasquatchHost = SasquatchRequest.SASQUATCH_HOST;

        JogDbAdapter dbAdapter = new JogDbAdapter(mContext);
        dbAdapter.open();
        try {
            // Saves status -1 with an empty message on entry; each return below replaces it with
            // that path's outcome code.
            WorkStatus workStatus = dbAdapter.fetchOrCreateWorkStatusByWorkName(UNIQUE_WORK_NAME);
            updateWorkStatus(dbAdapter, workStatus, -1, "");

            try {
                // With no network, the run reports MESSAGE_NO_NETWORK as progress and retries
                // before any token work is done.
                if (!NetworkConnectionInformation.isNetworkConnected(mContext)) {
                    setProgressAsync(new Data.Builder().putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_NO_NETWORK).build());
                    updateWorkStatus(dbAdapter, workStatus, MESSAGE_NO_NETWORK, "");
                    return Result.retry();
                }

                // This stays false and is passed unchanged to sync.
                boolean revalidate = false;

                AuthUtil.loadAccessTokens(mContext);
                // With a stored token, the authorization supplies the user name, and a missing
                // authorization clears the token and retries. Without a token, one is obtained
                // through JogTrackerPostSasquatchTokenRequest and stored.
                if (AuthUtil.isAuthorized(sasquatchHost)) {
                    Authorization authorization = AuthUtil.getAuthorization(mContext, sasquatchHost);
                    if (authorization == null) {
                        AuthUtil.clearAccessToken(mContext, sasquatchHost, true);
                        updateWorkStatus(dbAdapter, workStatus, MESSAGE_SASQUATCH_AUTHENTICATE, "");
                        return Result.retry();
                    }
                    mSasquatchUserName = authorization.getUserName();
                } else {
                    try {

                        JogTrackerPostSasquatchTokenRequest jogTrackerPostSasquatchTokenRequest = new JogTrackerPostSasquatchTokenRequest();
                        AuthorizationDTO authorizationDTO = jogTrackerPostSasquatchTokenRequest.execute();
                        mSasquatchUserName = authorizationDTO.getUserName();
                        AuthUtil.setAccessToken(mContext, sasquatchHost, authorizationDTO.getAccessToken(), mSasquatchUserName, true);

                    } catch (Exception ex) {
                        // Messages containing "not authenticated" become
                        // NotAuthenticatedException, which ends in failure with
                        // MESSAGE_AUTHENTICATE. Every other exception is rethrown to the generic
                        // handler, which retries.
                        if (ex.getMessage() != null) {
                            String lowerCaseError = ex.getMessage().toLowerCase(Locale.ROOT);
                            if (lowerCaseError.contains("not authenticated")) {
                                throw new NotAuthenticatedException(ex.getMessage());
                            } else {
                                throw ex;
                            }
                        } else {
                            throw ex;
                        }
                    }
                }

                SasquatchSynchronizer sasquatchSynchronizer = SasquatchSynchronizer.getSynchronizer();

                // Each unsynced jog is registered with the synchronizer before sync runs; a stop
                // request ends the loop between jogs.
                List<Jog> jogs = dbAdapter.fetchUnsyncedJogs();

                for (Jog jog : jogs) {

                    if (isStopped()) {
                        break;
                    }

                    // A jog without a sync ID gets a random UUID, saved first, so that its file
                    // name and later SyncID lookups match.
                    if (jog.getSyncID() == null || jog.getSyncID().equals("")) {
                        jog.setSyncID(UUID.randomUUID().toString());
                        dbAdapter.updateJog(jog);
                    }
                    if (sasquatchSynchronizer.fileExists(mContext, jog.getSyncID())) {
                        // touch the file to ensure the content is uploaded to sasquatch
                        sasquatchSynchronizer.updateFile(mContext, jog.getSyncID(), "Private", "text/plain", true);
                    } else {
                        // New files are added under "JOGLIGHT", the same value passed to sync,
                        // with the file name built by getFileName.
                        sasquatchSynchronizer.addFile(mContext, jog.getSyncID(), "JOGLIGHT", mSasquatchUserName, getFileName(jog), "Private", "text/plain", true);
                    }
                }

                try {
                    // Sync drives the syncListener callbacks, reports progress through
                    // progressListener and checks cancelListener.
                    sasquatchSynchronizer.sync(mContext, new String[]{"JOGLIGHT"}, revalidate, 1, mSasquatchUserName,
                            syncListener, progressListener, cancelListener);
                } catch (HttpException ex) {
                    // An HTTP 401 response code, or "401" anywhere in the message, clears the
                    // stored token and retries with MESSAGE_SASQUATCH_AUTHENTICATE; other HTTP
                    // errors go to the generic handler.
                    if (ex.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                            ex.getMessage().toLowerCase(Locale.getDefault()).contains(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                        // refresh token and try again
                        AuthUtil.clearAccessToken(mContext, sasquatchHost, true);
                        updateWorkStatus(dbAdapter, workStatus, MESSAGE_SASQUATCH_AUTHENTICATE, "");
                        return Result.retry();
                    }
                    throw ex;
                }

                // A stop during sync still returns success, but with MESSAGE_CANCELLED instead of
                // MESSAGE_SUCCESS.
                if (isStopped()) {
                    updateWorkStatus(dbAdapter, workStatus, MESSAGE_CANCELLED, "");
                    return Result.success(new Data.Builder().putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_CANCELLED).build());
                }
                updateWorkStatus(dbAdapter, workStatus, MESSAGE_SUCCESS, "");
                return Result.success(new Data.Builder().putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_SUCCESS).build());

            } catch (NotAuthenticatedException ex) {
                // An authentication failure clears the token and returns failure, not retry, so
                // WorkManager does not rerun this work on its own.
                AuthUtil.clearAccessToken(mContext, sasquatchHost, true);
                updateWorkStatus(dbAdapter, workStatus, MESSAGE_AUTHENTICATE, "");
                return Result.failure(new Data.Builder().putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_AUTHENTICATE).build());
            } catch (Exception ex) {
                // Any other exception is reported, logged and saved as the status message; the
                // token is then cleared and the work retried.
                TryToReportExceptionToBribeRo(ex);
                Log.e(getClass().getName(), getExceptionMessage(ex));
                updateWorkStatus(dbAdapter, workStatus, MESSAGE_ERROR, getExceptionMessage(ex));
                AuthUtil.clearAccessToken(mContext, sasquatchHost, true);
                return Result.retry();
            }
        } finally {
            dbAdapter.close();
        }
    }

    /**
     * Posts level ERROR and a message holding the user name, exception message and stack trace to
     * SvcLog.aspx. The response is not read, and every exception is swallowed, so reporting never
     * changes doWork's outcome.
     */
    private void TryToReportExceptionToBribeRo(Exception ex) {

        String level = "ERROR";
        try {
            String exceptionDetail = ExceptionUtil.stackTraceToString(ex);
            String message = "[" + mSasquatchUserName + "] " + getExceptionMessage(ex) + " " + exceptionDetail;

            String data = URLEncoder.encode("level", "UTF-8") + "=" + URLEncoder.encode(level, "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");

            byte[] requestData = data.getBytes(StandardCharsets.UTF_8);
            HttpURLConnection urlConnection = null;

            urlConnection = HttpUtil.postForm(new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcLog.aspx"), requestData);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Never returns null; a null exception message becomes fixed text, so it can be logged and
     * stored safely.
     */
    private String getExceptionMessage(Exception ex) {
        String result = "";
        if (ex.getMessage() != null) {
            result = ex.getMessage();
        } else {
            result = "Exception message is NULL";
        }
        return result;
    }

    /**
     * Pairs with getJogSyncIdFromFileName: a sync ID "abc" gives "abc.empty", which maps back to
     * "abc".
     */
    private static String getFileName(Jog jog) {
        return jog.getSyncID() + ".empty";
    }

    /**
     * Takes everything before the first ".empty". A name without it makes indexOf return -1, and
     * substring then throws StringIndexOutOfBoundsException.
     */
    private static String getJogSyncIdFromFileName(String sasquatchFileName) {
        int extensionIndex = sasquatchFileName.indexOf(".empty");
        return sasquatchFileName.substring(0, extensionIndex);
    }

    /**
     * Writes the code and message into the row and saves it at once, so the stored status always
     * matches the latest step of the run.
     */
    private void updateWorkStatus(JogDbAdapter dbAdapter, WorkStatus workStatus, int statusCode, String statusMessage) {
        workStatus.setLastStatusCode(statusCode);
        workStatus.setLastStatusMessage(statusMessage);
        dbAdapter.updateWorkStatus(workStatus);
    }
}
