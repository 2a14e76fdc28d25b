/*
 * Runs as a WorkManager job that downloads one jog, found by its sync id, and merges its GPS point
 * logs and heart-rate logs into the local database. After an optional delay it checks the network,
 * asking for a retry if there is none. It then fetches the server jog and updates local logs whose
 * keys match, inserts new ones, deletes local ones the server lacks, and finally flags the jog as
 * downloaded. isStopped() is checked between steps, and the outcome goes back as a message code in
 * progress or output Data, with unexpected exceptions also posted to a remote log endpoint.
 */
package com.bribero.jogtracker.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bribero.core.http.HttpUtil;
import com.bribero.core.lang.ExceptionUtil;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.jogtracker.client.JogTrackerGetJogRequest;
import com.bribero.jogtracker.client.JogTrackerPostLoginRequest;
import com.bribero.jogtracker.core.LocalConfig;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.JogLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class DownloadJogDetailWorker extends Worker {
    /**
     * Used both as the input key the constructor reads the sync id from and as the output key the
     * id is echoed back under.
     */
    public static final String OUTPUT_DATA_JOG_SYNC_ID = "jogSyncId";
    public static final String OUTPUT_DATA_MESSAGE_CODE = "messageCode";
    public static final String OUTPUT_DATA_ERROR_MESSAGE = "errorMessage";

    /**
     * Codes are written under OUTPUT_DATA_MESSAGE_CODE: MESSAGE_NO_NETWORK as progress, the others
     * in the result Data.
     */
    public static final int MESSAGE_SUCCESS = 0;
    public static final int MESSAGE_ERROR = 1;
    public static final int MESSAGE_AUTHENTICATE = 2;
    public static final int MESSAGE_CANCELLED = 3;
    public static final int MESSAGE_NO_NETWORK = 4;

    private final Context mContext;
    private final String mJogSyncId;
    /**
     * Defaults to 300 ms; a zero or negative value skips the sleep entirely.
     */
    private long delayedStartMs = 300;

    public DownloadJogDetailWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        mContext = context;
        mJogSyncId = workerParams.getInputData().getString(OUTPUT_DATA_JOG_SYNC_ID);

        // Only a value stored as a Long replaces the default; a value of any other type is ignored
        // and 300 ms is kept.
        if (workerParams.getInputData().hasKeyWithValueOfType("delayedStartMs", Long.class)) {
            delayedStartMs = workerParams.getInputData().getLong("delayedStartMs", delayedStartMs);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Make sure all of our local configuration data is ready to go.
        LocalConfig.init();

        try {
            if (delayedStartMs > 0) {
                // An InterruptedException from this sleep falls into the generic catch and ends as
                // MESSAGE_ERROR, not as MESSAGE_CANCELLED.
                Thread.sleep(delayedStartMs);
            }

            // If the work was stopped during the delay, everything below is skipped and the
            // cancelled result is returned.
            if (!isStopped()) {
                if (!NetworkConnectionInformation.isNetworkConnected(mContext)) {
                    // The no-network code is published as progress because Result.retry() carries
                    // no output data.
                    setProgressAsync(new Data.Builder()
                            .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_NO_NETWORK)
                            .build());

                    // No network connection; retry the request later.
                    return Result.retry();
                }

                // Opened before the fetch so the finally block closes it on every path, including
                // a not-authenticated exception.
                JogDbAdapter dbAdapter = new JogDbAdapter(mContext);
                dbAdapter.open();
                try {
                    if (!isStopped()) {
                        Jog serverJog;
                        try {
                            serverJog = new JogTrackerGetJogRequest(mJogSyncId, null).execute();
                        } catch (Exception e) {
                            // Locale.ROOT keeps the lowercasing independent of the device
                            // language. A match becomes NotAuthenticatedException so the outer
                            // catch can map it to MESSAGE_AUTHENTICATE; any other exception is
                            // rethrown unchanged.
                            if (e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("not authenticated")) {
                                throw new NotAuthenticatedException(e.getMessage());
                            }
                            throw e;
                        }

                        if (!isStopped()) {
                            // With no local jog for this sync id nothing is written, yet the
                            // worker still reports MESSAGE_SUCCESS.
                            Jog localJog = dbAdapter.fetchJogBySyncID(mJogSyncId);
                            if (localJog != null) {
                                // Logs are loaded here when the fetched jog lacks them, because
                                // the merge passes below need the full lists.
                                if (localJog.getJogLogs() == null) {
                                    localJog.setJogLogs(dbAdapter.fetchJogLogs(localJog.getJogId()));
                                }

                                if (localJog.getBioLogs() == null) {
                                    localJog.setBioLogs(dbAdapter.fetchBioLogs(localJog.getJogId()));
                                }

                                // Server maps drive the delete passes and local maps drive the
                                // update passes; if two logs share a key, the later one wins.
                                HashMap<String, JogLog> serverJogLogsMap = new HashMap<>();
                                for (JogLog jl : serverJog.getJogLogs()) {
                                    serverJogLogsMap.put(getJogLogKey(jl), jl);
                                }

                                HashMap<String, BioLog> serverBioLogsMap = new HashMap<>();
                                for (BioLog bl : serverJog.getBioLogs()) {
                                    serverBioLogsMap.put(getBioLogKey(bl), bl);
                                }

                                HashMap<String, JogLog> localJogLogsMap = new HashMap<>();
                                for (JogLog jl : localJog.getJogLogs()) {
                                    localJogLogsMap.put(getJogLogKey(jl), jl);
                                }

                                HashMap<String, BioLog> localBioLogsMap = new HashMap<>();
                                for (BioLog bl : localJog.getBioLogs()) {
                                    localBioLogsMap.put(getBioLogKey(bl), bl);
                                }

                                // Example: a server log with key "1200:1" that matches a local log
                                // overwrites that row's fields and updates it. An unmatched one is
                                // appended as a new row and inserted, and the returned row id
                                // replaces its -1.
                                for (JogLog serverJogLog : serverJog.getJogLogs()) {
                                    JogLog localJogLog = localJogLogsMap.get(getJogLogKey(serverJogLog));
                                    if (localJogLog == null) {
                                        localJogLog = new JogLog();
                                        // -1 marks a row not yet in the database; the check below
                                        // relies on it to choose insert over update.
                                        localJogLog.setJogLogId(-1L);
                                        localJogLog.setJogId(localJog.getJogId());
                                        localJog.getJogLogs().add(localJogLog);
                                    }

                                    localJogLog.setLatitude(serverJogLog.getLatitude());
                                    localJogLog.setLongitude(serverJogLog.getLongitude());
                                    localJogLog.setSpeedKmPerHour(serverJogLog.getSpeedKmPerHour());
                                    localJogLog.setAltitude(serverJogLog.getAltitude());
                                    localJogLog.setElapsedTime(serverJogLog.getElapsedTime());
                                    localJogLog.setPointType(serverJogLog.getPointType());

                                    if (localJogLog.getJogLogId() >= 0) {
                                        dbAdapter.updateJogLog(localJogLog);
                                    } else {
                                        localJogLog.setJogLogId(dbAdapter.insertJogLog(localJogLog));
                                    }
                                }

                                // i advances only when a log is kept, because remove(i) shifts the
                                // next element into position i. Logs just inserted carry server
                                // keys, so they are never deleted here.
                                for (int i = 0; i < localJog.getJogLogs().size(); ) {
                                    JogLog localJogLog = localJog.getJogLogs().get(i);
                                    JogLog serverJogLog = serverJogLogsMap.get(getJogLogKey(localJogLog));
                                    if (serverJogLog == null) {
                                        dbAdapter.deleteJogLog(localJogLog.getJogLogId());
                                        localJog.getJogLogs().remove(i);
                                    } else {
                                        i++;
                                    }
                                }

                                // Same update/insert pass as for jog logs, matched by elapsed time
                                // plus truncated heart rate.
                                for (BioLog serverBioLog : serverJog.getBioLogs()) {
                                    BioLog localBioLog = localBioLogsMap.get(getBioLogKey(serverBioLog));
                                    if (localBioLog == null) {
                                        localBioLog = new BioLog();
                                        localBioLog.setBioLogId(-1L);
                                        localBioLog.setJogId(localJog.getJogId());
                                        localJog.getBioLogs().add(localBioLog);
                                    }

                                    localBioLog.setHeartRate(serverBioLog.getHeartRate());
                                    localBioLog.setElapsedTime(serverBioLog.getElapsedTime());

                                    if (localBioLog.getBioLogId() >= 0) {
                                        dbAdapter.updateBioLog(localBioLog);
                                    } else {
                                        localBioLog.setBioLogId(dbAdapter.insertBioLog(localBioLog));
                                    }
                                }

                                for (int i = 0; i < localJog.getBioLogs().size(); ) {
                                    BioLog localBioLog = localJog.getBioLogs().get(i);
                                    BioLog serverBioLog = serverBioLogsMap.get(getBioLogKey(localBioLog));
                                    if (serverBioLog == null) {
                                        dbAdapter.deleteBioLog(localBioLog.getBioLogId());
                                        localJog.getBioLogs().remove(i);
                                    } else {
                                        i++;
                                    }
                                }

                                // If stopped during the merge, log changes already written remain,
                                // but the jog is not flagged as downloaded.
                                if (!isStopped()) {
                                    // Now that we sync'd locally, mark the jog as downloaded.
                                    localJog.setIsJogDetailDownloaded(true);
                                    // The index of the last log is stored, e.g. 250 logs give 249;
                                    // an empty list gives -1.
                                    localJog.setLastSyncedJogLogIndex(localJog.getJogLogs().size() - 1);
                                    localJog.setLastSyncedBioLogIndex(localJog.getBioLogs().size() - 1);
                                    dbAdapter.updateJog(localJog);
                                }
                            }
                        }
                    }
                } finally {
                    dbAdapter.close();
                }
            }

            // A stop is reported as success carrying MESSAGE_CANCELLED rather than as failure.
            if (isStopped()) {
                return Result.success(new Data.Builder()
                        .putString(OUTPUT_DATA_JOG_SYNC_ID, mJogSyncId)
                        .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_CANCELLED)
                        .build());
            }

            return Result.success(new Data.Builder()
                    .putString(OUTPUT_DATA_JOG_SYNC_ID, mJogSyncId)
                    .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_SUCCESS)
                    .build());
        } catch (NotAuthenticatedException e) {
            // Failure rather than retry, so WorkManager does not rerun it; the observer must act
            // on MESSAGE_AUTHENTICATE.
            return Result.failure(new Data.Builder()
                    .putString(OUTPUT_DATA_JOG_SYNC_ID, mJogSyncId)
                    .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_AUTHENTICATE)
                    .build());
        } catch (Exception e) {
            // Reporting swallows its own errors, so it cannot stop this failure from being
            // returned.
            TryToReportExceptionToBribeRo(e);

            String msgText = e.getMessage();
            if (msgText == null) {
                msgText = "Exception message is NULL";
            }

            Log.e(getClass().getName(), msgText);

            // The error message may be null here; only the logged text gets the placeholder.
            return Result.failure(new Data.Builder()
                    .putString(OUTPUT_DATA_JOG_SYNC_ID, mJogSyncId)
                    .putInt(OUTPUT_DATA_MESSAGE_CODE, MESSAGE_ERROR)
                    .putString(OUTPUT_DATA_ERROR_MESSAGE, e.getMessage())
                    .build());
        }
    }

    /**
     * Builds a form-encoded body with level=ERROR and a message made of the exception class,
     * message and stack trace, posts it to SvcLog.aspx under the JogTracker base URL, then
     * disconnects.
     */
    private void TryToReportExceptionToBribeRo(Exception e) {
        try {
            // Log the exception in the remote error tracking service.
            String message = e.getMessage();
            if (message == null) {
                message = "Exception message is NULL";
            }

            String stackTrace = ExceptionUtil.stackTraceToString(e);
            String fullErrorText = e.getClass().getName() + ": " + message + " " + stackTrace;

            String data = URLEncoder.encode("level", "UTF-8") + "=" + URLEncoder.encode("ERROR", "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(fullErrorText, "UTF-8");

            byte[] mItemData;
            mItemData = data.getBytes(StandardCharsets.UTF_8);

            URL mUrl = new URL(JogTrackerPostLoginRequest.JOGTRACKER_URL_BASE + "/SvcLog.aspx");
            HttpURLConnection conn;

            conn = HttpUtil.postForm(mUrl, mItemData);

            conn.disconnect();
        } catch (Exception ignored) {
            // Reporting may fail; never let that error propagate upwards.
        }
    }

    /**
     * Elapsed time and point type form the match key, e.g. 1200 and 1 give "1200:1".
     */
    private static String getJogLogKey(JogLog jl) {
        return jl.getElapsedTime() + ":" + jl.getPointType();
    }

    private static String getBioLogKey(BioLog bl) {
        // The heart rate is truncated, so readings of 142.7 and 142.2 at the same elapsed time
        // share a key.
        return bl.getElapsedTime() + ":" + (int) bl.getHeartRate();
    }
}
