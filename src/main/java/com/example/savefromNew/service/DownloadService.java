/*
 * Downloads one media file described by a DownloadObject into a DownloadHelper folder on external
 * storage through PRDownloader, and reports to the rest of the app through broadcasts, a
 * foreground notification and App.downloadedLiveData. A start command runs setup on a new thread.
 * Setup picks a clean, unused file name, reads the content length and checks free space, then
 * starts a new request or resumes one by id. Progress callbacks report once per 2 MiB step and
 * feed the remaining-time estimate. Completion triggers a media scan and a finished broadcast.
 * Errors and setup exceptions go through failDownload. The counters are fields shared by the setup
 * thread and the callbacks.
 */
package com.example.savefromNew.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationManagerCompat;

import com.example.savefromNew.App;
import com.example.savefromNew.helper.AnalyticsHelperManager;
import com.example.savefromNew.helper.DownloadNotificationHelper;
import com.example.savefromNew.helper.FileManagerItemHelper;
import com.example.savefromNew.helper.LocalNotificationsHelper;
import com.example.savefromNew.helper.UrlKeyHelper;
import com.example.savefromNew.model.AnalyticsConstants;
import com.example.savefromNew.model.CheckForSDCard;
import com.example.savefromNew.model.DownloadObject;
import com.example.savefromNew.model.DownloadedLiveDataObject;
import com.prdownloader.OnCancelListener;
import com.prdownloader.OnDownloadListener;
import com.prdownloader.OnPauseListener;
import com.prdownloader.OnProgressListener;
import com.prdownloader.OnStartOrResumeListener;
import com.prdownloader.PRDownloader;
import com.prdownloader.Progress;
import com.prdownloader.Status;
import com.prdownloader.database.AppDbHelper;
import com.prdownloader.database.DownloadModel;
import com.prdownloader.request.DownloadRequest;
import com.prdownloader.request.DownloadRequestBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends Service {

    /**
     * The remaining time reported while the estimate is still measuring; the screens show
     * "calculating the time" for it.
     */
    public static final long CALCULATING_TIME = -456804802L;

    private AnalyticsHelperManager analyticsHelper;
    private long previousCount;
    private ArrayList<String> mAlFileNames = new ArrayList<>(), mAlCopyNames;
    /**
     * Average milliseconds per 2 MiB step, recomputed by getDownloadTime during its sampling
     * window.
     */
    private long speed;
    /**
     * Counts calls to getDownloadTime, starting at 1. It is compared with minCount and maxCount
     * there, and reset by startDownload and endDownload.
     */
    private int reportCount;
    private String downloadFileName;
    /**
     * Index of the next 2 MiB threshold. A report fires when the written bytes pass mBufferSize *
     * caseCount, so the first one comes after 2,097,152 bytes.
     */
    private int caseCount = 1;
    private String newFileName;
    /**
     * Sum of the step durations sampled so far, which is divided into speed.
     */
    private long sampledMillis;
    private DownloadObject mDownloadObject;
    /**
     * Holds the KiB count at the last threshold report. It is subtracted in the estimate and sent
     * as "file_download_time" when the download finishes.
     */
    private long mCounterFromTimeLogic, filesize;
    /**
     * Milliseconds between the previous threshold report and the latest progress callback.
     */
    private long mLastStepMillis;
    /**
     * Reporting step of 2,097,152 bytes (2 MiB). Its value in KiB, 2,048, is also the unit of
     * speed.
     */
    private long mBufferSize = 1024 * 2048;
    /**
     * Bytes expected. It is the HTTP content length, or the object's filesize when the server
     * gives none.
     */
    private long length;
    private NotificationManagerCompat mNotificationManagerCompat;
    private DownloadNotificationHelper mDownloadNotificationHelper;
    /**
     * Last computed estimate. It is returned unchanged while speed is still 0.
     */
    private long mTimeToDownloadInMillis;
    /**
     * Time of the last threshold report. While it is 0, no step duration is measured.
     */
    private long mCurrentTime;
    private Thread thread;
    /**
     * Lets the first progress callback send one early report with a count of 1.
     */
    private boolean isStart = true;

    private SharedPreferences mSharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analyticsHelper = new AnalyticsHelperManager(getBaseContext(), App.authentication);
        mSharedPreferences = getSharedPreferences("shared_prefs_events", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only this action starts a download; any other intent just returns.
        if (intent.getAction().equals("service_start_action")) {
            // Setup runs off the main thread because it opens an HttpURLConnection, which Android
            // forbids on the main thread.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mDownloadObject = intent.getParcelableExtra("current_download_object");
                    downloadFileName = getName();
                    mDownloadNotificationHelper = new DownloadNotificationHelper(DownloadService.this, mDownloadObject, downloadFileName);
                    mNotificationManagerCompat = new LocalNotificationsHelper().createNotificationChannel(DownloadService.this);
                    startDownload();
                }
            });
            thread.start();
        }
        // The system will not recreate the service after killing it, so an interrupted download is
        // not restarted from here.
        return START_NOT_STICKY;
    }


    /**
     * function to start download
     */
    private void startDownload() {
        try {
            filesize = mDownloadObject.getFilesize(); // number of bytes to download
            // Names over 100 characters are replaced by the first 90 characters of the title plus
            // the format.
            if (downloadFileName.length() > 100) {
                downloadFileName = mDownloadObject.getTitle().substring(0, 90) + new FileManagerItemHelper().getFormat(mDownloadObject);
            }

            // '#' is removed first, then checkDownloadName drops the other characters it lists.
            downloadFileName = checkDownloadName(downloadFileName.replace("#", ""));
            reportCount = 1;
            sampledMillis = 0;

            URL url = new URL(mDownloadObject.getUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // getContentLength connects, and it returns -1 both when the length is unknown and
            // when it exceeds Integer.MAX_VALUE. Either way the object's filesize is used instead.
            length = urlConnection.getContentLength();

            if (length == -1) {
                length = mDownloadObject.getFilesize();
            }
            // Running short of space only sends a broadcast; the download still goes ahead.
            checkFreeSpace(length);
            urlConnection.disconnect();

            File myDir = null;
            if (new CheckForSDCard().isSDCardPresent()) {
                myDir = new File(Environment.getExternalStorageDirectory() + "/" + "DownloadHelper");
            }

            if (!myDir.exists()) {
                // mkdir creates only the last directory of the path.
                myDir.mkdir();
            }

            File f = new File(Environment.getExternalStorageDirectory() + "/" + "DownloadHelper");

            // Existing names in the folder let getDownloadFileName avoid overwriting a file.
            for (File file : f.listFiles()) {
                mAlFileNames.add(file.getName());
            }

            newFileName = getDownloadFileName(mAlFileNames);
            // Publishes the chosen name app-wide while the download runs; both the success and
            // failure paths reset it to "".
            App.downloadingFileName = newFileName;
            String mDirPath = Environment.getExternalStorageDirectory() + "/" + "DownloadHelper";
            // Later broadcasts and the live-data post carry the final file name as the title.
            mDownloadObject.setTitle(newFileName);
            // Id 0 starts a new request. Otherwise PRDownloader resumes the id if it still tracks
            // it, and if not, the request is rebuilt from its stored row.
            if (mDownloadObject.getId() == 0) {
                createDownloadRequest(mDirPath, newFileName);
            } else {
                if (PRDownloader.getStatus(mDownloadObject.getId()) != Status.UNKNOWN) {
                    PRDownloader.resume(mDownloadObject.getId());
                } else {
                    resumeOldRequest();
                }
            }
            // The lists are cleared so the next start command on this instance lists the folder
            // afresh instead of appending to old names.
            mAlCopyNames.clear();
            mAlFileNames.clear();
            mCurrentTime = 0;
        } catch (Exception e) {
            // A setup failure, e.g. no storage mounted or no stored row to resume from, ends the
            // download as failed.
            failDownload();
        }
    }


    private void resumeOldRequest() {
        AppDbHelper appDbHelper = new AppDbHelper(getApplicationContext());
        // Looks up the stored row for this id. The rebuilt request takes its URL, folder and file
        // name from that row.
        DownloadModel downloadById = appDbHelper.find(mDownloadObject.getId());
        DownloadRequestBuilder downloadRequestBuilder = new DownloadRequestBuilder(downloadById.getUrl(), downloadById.getDirPath(), downloadById.getFileName());
        // The next report comes past the next 2 MiB block after the bytes already written, e.g.
        // 5,000,000 bytes written gives 3, a threshold of 6,291,456 bytes.
        caseCount = (int) (downloadById.getDownloadedBytes() / mBufferSize) + 1;
        DownloadRequest downloadRequest = downloadRequestBuilder.build();
        downloadRequest.setDownloadId(downloadById.getId());
        // The stored id and byte count are carried over to the new request.
        downloadRequest.setDownloadedBytes(downloadById.getDownloadedBytes());
        downloadRequest.setStatus(Status.PAUSED);
        downloadRequest.setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Notification mNotification = mDownloadNotificationHelper.setPreDownloadNotification();
                // Both request paths use notification id 2355, so they share a single foreground
                // notification.
                startForeground(2355, mNotification);
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                // Pause and cancel both drop foreground state, stop the notification and stop the
                // service without a finished broadcast.
                stopForeground(true);
                mDownloadNotificationHelper.stopDownloadNotification(mNotificationManagerCompat);
                stopSelf();
            }
        }).setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                stopForeground(true);
                mDownloadNotificationHelper.stopDownloadNotification(mNotificationManagerCompat);
                stopSelf();
            }
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // KiB written so far. Reports send this value as their count.
                int count = (int) (progress.currentBytes / 1024);
                if (mCurrentTime != 0) {
                    mLastStepMillis = System.currentTimeMillis() - mCurrentTime;
                }
                if (isStart) {
                    mDownloadNotificationHelper.updateDownloadNotification((int) progress.totalBytes, 1, mNotificationManagerCompat);
                    // On this path the total comes from progress.totalBytes; the new-request path
                    // uses length instead.
                    sendBroadcastReceiverDownloadProgress(1, (int) progress.totalBytes, mDownloadObject, getDownloadTime((int) progress.totalBytes, mCounterFromTimeLogic));
                    isStart = false;
                }

                // A callback that jumps past several thresholds at once still raises caseCount by
                // only one, so the following callbacks catch up.
                if (progress.currentBytes > mBufferSize * caseCount) {
                    mCurrentTime = System.currentTimeMillis();
                    mDownloadNotificationHelper.updateDownloadNotification((int) progress.totalBytes, count, mNotificationManagerCompat);
                    sendBroadcastReceiverDownloadProgress(count, (int) progress.totalBytes, mDownloadObject, getDownloadTime((int) progress.totalBytes, mCounterFromTimeLogic));
                    mCounterFromTimeLogic = count;
                    caseCount++;
                }
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                String filePath = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/DownloadHelper/" + newFileName;
                // The media-scan broadcast asks the system to index the new file so media browsers
                // list it.
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri contentUri = Uri.parse(filePath);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
                stopForeground(true);
                App.downloadingFileName = "";
                App.downloadedLiveData.postValue(new DownloadedLiveDataObject(100, mDownloadObject.getTitle(), length, mCounterFromTimeLogic, mDownloadObject));
                endDownload();
                stopSelf();
            }

            @Override
            public void onError(com.prdownloader.Error error) {
                stopForeground(true);
                failDownload();
            }
        });
        // setId runs inside this call before the object is sent, so receivers see the stored
        // download id.
        sendBroadcastReceiverPreDownload(length, mDownloadObject, 0, mDownloadObject.getId());
    }

    /**
     * function to end download
     */
    private void endDownload() {
        // Resets the estimate's call count; mCounterFromTimeLogic is zeroed only after the
        // finished broadcast has sent it.
        reportCount = 1;
        mDownloadNotificationHelper.finishDownloadNotification(mNotificationManagerCompat);
        sendBroadcastReceiverDownloadFinished(mDownloadObject.getSubname(), mDownloadObject, length, mCounterFromTimeLogic);
        mCounterFromTimeLogic = 0;
    }

    /**
     * function to end a failed download. It goes to the host as canceled, so the host keeps it in
     * the queue for a restart and starts the next one
     */
    private void failDownload() {
        App.downloadingFileName = "";
        // The flag is set before the broadcast, so the parcelled object the receivers get carries
        // it.
        mDownloadObject.setCanceled(true);
        sendBroadcastReceiverDownloadFinished(mDownloadObject.getSubname(), mDownloadObject, length, mCounterFromTimeLogic);
        stopSelf();
    }

    /**
     * function to check free space on phone or sd card
     *
     * @param length total bytes
     */
    private void checkFreeSpace(long length) {
        File myDir = new File("" + Environment.getExternalStorageDirectory());
        long free = myDir.getFreeSpace();
        // Free space equal to the length also counts as too little.
        if (free <= length) {
            sendBroadcastReceiverNoStorageSpace();
        }
    }

    /**
     * function which help to delete special characters from downloaded file name
     */
    private String checkDownloadName(String newFileName) {
        // Example: "a/b!c~d.mp4" becomes "abcd.mp4". Removing '/' keeps the name from naming a
        // subfolder.
        if (newFileName.contains("'")) {
            newFileName = newFileName.replace("'", "");
        }
        if (newFileName.contains("!")) {
            newFileName = newFileName.replace("!", "");
        }
        if (newFileName.contains("*")) {
            newFileName = newFileName.replace("*", "");
        }
        if (newFileName.contains("~")) {
            newFileName = newFileName.replace("~", "");
        }
        if (newFileName.contains("/")) {
            newFileName = newFileName.replace("/", "");
        }

        return newFileName;
    }

    /**
     * function to get file title without apostrophes
     *
     * @return file title
     */
    private String getDownloadFileTitle(String title) {
        String fileTitle = title;

        // Only apostrophes are removed here; checkDownloadName later strips the other characters.
        if (fileTitle.contains("'")) {
            fileTitle = fileTitle.replace("'", "");
        }

        return fileTitle;
    }

    /**
     * function to get new name for downloaded file + save count
     *
     * @return new file name
     */
    private String getDownloadFileName(ArrayList<String> alFileNames) {
        // Example: for "clip.mp4" with "clip.mp4" and "clip(1).mp4" already present, 2 names
        // match, giving "clip(2)" plus the format; a number whose name exists is passed over.
        // Matching uses contains, so "myclip.mp4" is also counted. If "clip.mp4.temp" exists, the
        // name is reused unchanged.
        String newFileName = downloadFileName;
        mAlCopyNames = new ArrayList<>();
        for (int i = 0; i < alFileNames.size(); i++) {
            if (alFileNames.get(i).contains(getDownloadFileNameWithoutFormat(newFileName))) {
                mAlCopyNames.add(alFileNames.get(i));
            }
        }
        if (alFileNames.contains(newFileName + ".temp")) {
            return newFileName;
        } else if (mAlCopyNames.size() > 0) {
            String nameWithoutFormat = getDownloadFileNameWithoutFormat(newFileName);
            int copyNumber = mAlCopyNames.size();
            // Starts at the number of matching names and steps up until the numbered name is
            // unused.
            while (alFileNames.contains(getFileNameWithCopyNumber(copyNumber, nameWithoutFormat))) {
                copyNumber++;
            }
            return getFileNameWithCopyNumber(copyNumber, nameWithoutFormat);
        } else {
            return newFileName;
        }
    }

    /**
     * function to get file name with copy number
     *
     * @return file name with counter number
     */
    private String getFileNameWithCopyNumber(int counter, String newFileName) {
        // Example: counter 2 and "clip" give "clip(2)" plus the format the helper returns for the
        // object.
        return newFileName + "(" + counter + ")" + new FileManagerItemHelper().getFormat(mDownloadObject);
    }

    /**
     * function to get file name without format
     *
     * @return file name without format
     */
    private String getDownloadFileNameWithoutFormat(String newFileName) {
        // ".3gpp" and ".webm" are 5 characters and the other formats 4, so "clip.webm" and
        // "clip.mp4" both give "clip". The test looks anywhere in the name, not only at its end.
        if (newFileName.contains(".3gpp") || newFileName.contains(".webm")) {
            newFileName = newFileName.substring(0, newFileName.length() - 5);
        } else {
            newFileName = newFileName.substring(0, newFileName.length() - 4);
        }
        return newFileName;
    }

    /**
     * function to update UI after download is finished
     */
    private void sendBroadcastReceiverDownloadFinished(String subname, DownloadObject mDownloadObject, long fileSize, long mCounterFromTimeLogic) {
        // The "file_lenght" key spelling must match the receivers' key exactly.
        Intent intent = new Intent("intent_filter_broadcast_download_finished");
        intent.putExtra("subname", subname);
        intent.putExtra("download_object", mDownloadObject);
        intent.putExtra("file_lenght", fileSize);
        intent.putExtra("file_download_time", mCounterFromTimeLogic);
        sendBroadcast(intent);
    }

    /**
     * function to update UI while download is running
     */
    private void sendBroadcastReceiverDownloadProgress(int count, long fileSize, DownloadObject mDownloadObject, long timeToDownload) {
        Intent intent = new Intent("intent_filter_broadcast_download_progress");
        intent.putExtra("count", count);
        intent.putExtra("file_lenght", fileSize);
        intent.putExtra("download_object", mDownloadObject);
        intent.putExtra("file_download_time", timeToDownload);
        sendBroadcast(intent);
    }

    /**
     * function to notify UI that a download is about to start
     */
    private void sendBroadcastReceiverPreDownload(long fileSize, DownloadObject mDownloadObject, long timeToDownload, int downloadId) {
        Intent intent = new Intent("intent_filter_broadcast_pre_download");
        // The id is written into the object before it is added, so receivers can later resume by
        // that id.
        mDownloadObject.setId(downloadId);
        intent.putExtra("download_object", mDownloadObject);
        intent.putExtra("file_lenght", fileSize);
        intent.putExtra("file_download_time", timeToDownload);
        sendBroadcast(intent);
    }

    /**
     * function to notify UI that there is not enough space on phone or sd card to save file
     */
    private void sendBroadcastReceiverNoStorageSpace() {
        Intent intent = new Intent("intent_filter_broadcast_no_free_space");
        sendBroadcast(intent);
    }

    /**
     * function to estimate remaining download time
     *
     * @return estimated time in millis, or a marker value while measuring
     */
    private long getDownloadTime(long totalBytes, long mCounterFromTimeLogic) {
        // Length bands set the sampling window. Up to 200,000,000 bytes, 16 and 100 are used. From
        // 200,000,000 to 500,000,000 the window is 30 and 100, up to 2,000,000,000 it is 40 and
        // 110, and above that 60 and 130.
        int maxCount = 100;
        int minCount;

        if (length > 200000000 && length < 500000000) {
            minCount = 30;
        } else if (length > 500000001 && length < 2000000000) {
            minCount = 40;
            maxCount = 100 + 10;
        } else if (length > 2000000001) {
            minCount = 60;
            maxCount = 100 + 30;
        } else {
            minCount = 16;
        }

        // While reportCount is below minCount, the call only counts up; with minCount 16, calls 1
        // to 15 return CALCULATING_TIME.
        if (reportCount < maxCount) {
            if (reportCount < minCount) {
                reportCount++;
                return CALCULATING_TIME;
            } else {
                sampledMillis += mLastStepMillis;
                // Average time per step over the samples taken so far. With minCount 16 and
                // reportCount 18, three samples are summed and divided by 3. From maxCount on, speed
                // stays frozen.
                speed = sampledMillis / (reportCount - (minCount - 1));
                reportCount++;
            }
        }

        // Until a speed exists, the previous estimate is returned, which starts at 0.
        if (speed != 0) {
            // Integer arithmetic; speed is per 2 MiB (2,048 KiB) step. For a 10,485,760-byte file
            // (10,240 KiB) with 2,048 KiB done: (10,240 - 2,048) / 2,048 = 4, times speed.
            mTimeToDownloadInMillis = ((totalBytes / 1024) - mCounterFromTimeLogic) / (mBufferSize / 1024) * speed;
        }
        return mTimeToDownloadInMillis;
    }


    /**
     * function to return download file title
     *
     * @return downloaded video title
     */
    private String getName() {
        // Example: a title "clip" with no known extension gets the object's format appended;
        // "clip.mp4" is kept as it is.
        String mTemp = getDownloadFileTitle(mDownloadObject.getTitle());
        if (!mTemp.contains(".3gpp") && !mTemp.contains(".mp4") && !mTemp.contains(".mp3") && !mTemp.contains(".webm") && !mTemp.contains(".jpg")) {
            mTemp = mTemp + new FileManagerItemHelper().getFormat(mDownloadObject);
        }
        return mTemp;
    }

    /**
     * function which get some info about downloading file + create request and start download
     */
    private void createDownloadRequest(String mDirPath, String downloadFileName) {
        // File size is sent in whole megabytes through integer division, so 25,600,000 bytes gives
        // "25".
        analyticsHelper.sendEvent("download", "started", UrlKeyHelper.getUrlKey(mDownloadObject.getParentUrl()), null, "download_start", false, String.valueOf(mDownloadObject.getFilesize() / 1000000), AnalyticsConstants.FILE_SIZE, mDownloadObject.getSubNameFormatted().replace("p", "") + "p", AnalyticsConstants.QUALITY, null, null);
        // The id returned by start is sent in the pre-download broadcast so the host can store it
        // for a later resume.
        int downloadId = PRDownloader.download(mDownloadObject.getUrl(), mDirPath, downloadFileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        Notification mNotification = mDownloadNotificationHelper.setPreDownloadNotification();
                        startForeground(2355, mNotification);
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        stopForeground(true);
                        mDownloadNotificationHelper.stopDownloadNotification(mNotificationManagerCompat);
                        stopSelf();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        stopForeground(true);
                        mDownloadNotificationHelper.stopDownloadNotification(mNotificationManagerCompat);
                        stopSelf();
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        int count = (int) (progress.currentBytes / 1024);
                        if (mCurrentTime != 0) {
                            mLastStepMillis = System.currentTimeMillis() - mCurrentTime;
                        }
                        if (isStart) {
                            mDownloadNotificationHelper.updateDownloadNotification(length, 1, mNotificationManagerCompat);
                            sendBroadcastReceiverDownloadProgress(1, length, mDownloadObject, getDownloadTime(length, mCounterFromTimeLogic));
                            isStart = false;
                        }
                        if (progress.currentBytes > mBufferSize * caseCount) {
                            mCurrentTime = System.currentTimeMillis();
                            mDownloadNotificationHelper.updateDownloadNotification(length, count, mNotificationManagerCompat);
                            sendBroadcastReceiverDownloadProgress(count, length, mDownloadObject, getDownloadTime(length, mCounterFromTimeLogic));
                            mCounterFromTimeLogic = count;
                            caseCount++;
                        }
                    }
                }).start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        String filePath = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/DownloadHelper/" + newFileName;
                        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        Uri contentUri = Uri.parse(filePath);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                        analyticsHelper.sendEvent("download", "finished", UrlKeyHelper.getUrlKey(mDownloadObject.getParentUrl()), null, "download_finish", false, String.valueOf(mDownloadObject.getFilesize() / 1000000), AnalyticsConstants.FILE_SIZE, mDownloadObject.getSubNameFormatted().replace("p", "") + "p", AnalyticsConstants.QUALITY, null, null);
                        File file = new File(filePath);
                        // The gallery tab type comes from the file's extension and is stored in
                        // the preferences opened in onCreate.
                        int galleryType = new FileManagerItemHelper().getGalleryTabType(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
                        if (mSharedPreferences != null) {
                            mSharedPreferences.edit().putInt("downloaded_file_type", galleryType).apply();
                        }
                        stopForeground(true);
                        App.downloadingFileName = "";
                        App.downloadedLiveData.postValue(new DownloadedLiveDataObject(100, mDownloadObject.getTitle(), length, mCounterFromTimeLogic, mDownloadObject));
                        endDownload();
                        stopSelf();
                    }

                    @Override
                    public void onError(com.prdownloader.Error error) {
                        // A missing server message is sent as an empty string.
                        String errorMessage = error.getServerErrorMessage() != null ? error.getServerErrorMessage() : "";
                        analyticsHelper.sendEvent("download", "error", errorMessage, null, null, false, String.valueOf(mDownloadObject.getFilesize() / 1000000), AnalyticsConstants.FILE_SIZE, mDownloadObject.getSubNameFormatted().replace("p", "") + "p", AnalyticsConstants.QUALITY, null, null);
                        stopForeground(true);
                        failDownload();
                    }
                });
        // Runs right after start returns, so receivers get the new id while the download is
        // already under way.
        sendBroadcastReceiverPreDownload(length, mDownloadObject, 0, downloadId);
    }
}
