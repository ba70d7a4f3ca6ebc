/*
 * Builds and posts the app's notifications: a progress notification that follows one download to
 * completion or cancellation, and several local notifications that open MainActivity with an
 * action and extras describing what to show. The download path is stateful and needs this order of
 * calls: setPreDownloadNotification creates the shared builder, updateDownloadNotification reposts
 * it with progress, and finishDownloadNotification or stopDownloadNotification turn it into a
 * final notice, all under ID 2355. Along the way it keeps download-in-progress flags in the
 * "shared_prefs_events" preferences. The local notification methods take their own context and all
 * post under ID 1, so each replaces the last.
 */
package com.example.savefromNew.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.example.savefromNew.App;
import com.example.savefromNew.R;
import com.example.savefromNew.activity.MainActivity;
import com.example.savefromNew.model.DownloadObject;

import java.io.File;
import java.util.ArrayList;

public class DownloadNotificationHelper {
    /**
     * Created only by setPreDownloadNotification; the update, stop and finish methods check it, so
     * nothing is posted for a download before that call.
     */
    private NotificationCompat.Builder mNotifBuilder;
    private String mDownloadFileName;
    private Context mContext;
    private DownloadObject mDownloadObject;
    private SharedPreferences mSharedPreferences;
    /**
     * Reports the completed-download event in finishDownloadNotification; it stays null with the
     * no-argument constructor, which is why that method checks it.
     */
    private AnalyticsHelperManager analyticsHelperManager;


    public DownloadNotificationHelper(Context context, DownloadObject downloadObject, String downloadFileName){
        mContext        = context;
        mDownloadObject = downloadObject;
        mDownloadFileName = downloadFileName;
        analyticsHelperManager = new AnalyticsHelperManager(mContext, App.authentication);
        mSharedPreferences = mContext.getSharedPreferences("shared_prefs_events", 0);
    }

    /**
     * Leaves every field null, which suits the local notification methods because they take the
     * context as an argument; the download methods need the three-argument constructor.
     */
    public DownloadNotificationHelper(){

    }

    /**
     * Returns the notification instead of posting it, so the caller decides how to show it, and
     * marks a download as running in preferences before returning.
     */
    public Notification setPreDownloadNotification() {
        mNotifBuilder = new NotificationCompat.Builder(mContext, "notif_channel_vdp_local_notif");
        // The title is shortened by getNameForNotification, and low priority keeps the progress
        // notice quiet.
        mNotifBuilder.setContentTitle(getNameForNotification(mDownloadFileName, mDownloadObject))
                     .setContentText(mContext.getResources().getString(R.string.download_in_progress))
                     .setSmallIcon(android.R.drawable.stat_sys_download)
                     .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                             android.R.drawable.stat_sys_download))
                     .setPriority(Notification.PRIORITY_LOW);
        // Both flags go into one editor and are committed together by the single apply on the next
        // line; shared_prefs_is_download_in_progress is cleared again only in
        // finishDownloadNotification.
        SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
        preferencesEditor.putBoolean("dont_open_videodownloaderpro_directory", true);
        preferencesEditor.putBoolean("shared_prefs_is_download_in_progress", true).apply();
        return mNotifBuilder.build();
    }

    public void updateDownloadNotification(long totalFileSize, int downloadedProgress, NotificationManagerCompat notificationManagerCompat){
        //no download notification has been created
        if (mNotifBuilder == null){
            return;
        }
        // The maximum is the file size in KiB, so downloadedProgress must be in KiB too: a
        // 5,242,880-byte file gives a maximum of 5120, and 2560 shows half. The cast follows the
        // division, so sizes up to about 2 TiB fit in an int.
        mNotifBuilder.setProgress((int) (totalFileSize / 1024), downloadedProgress, false);
        // Reposting under the same ID updates the existing notification in place rather than
        // adding a new one.
        notificationManagerCompat.notify(2355, mNotifBuilder.build());
        // The flags are rewritten on every progress update, not just once.
        SharedPreferences.Editor preferencesEditor = mSharedPreferences.edit();
        preferencesEditor.putBoolean("dont_open_videodownloaderpro_directory", true);
        preferencesEditor.putBoolean("shared_prefs_is_download_in_progress", true).apply();
    }

    public void finishDownloadNotification(NotificationManagerCompat notificationManagerCompat) {
        if (analyticsHelperManager != null) {
            analyticsHelperManager.sendEvent("next",
                    "show",
                    "file_downloaded",
                    null,
                    null, false,
                    null,
                    null,
                    null,
                    null,
                    null,null);
        }

        // The extension is mapped first to an index and then the index to a MIME type; any
        // extension not listed leaves -1, which gives a null content intent, so tapping the
        // finished notification opens nothing.
        int fileFormat = -1;
        switch(new FileManagerItemHelper().getFormat(mDownloadObject)) {
            case ".mp4":
                fileFormat = 1;
                break;
            case ".3gpp":
                fileFormat = 0;
                break;
            case ".webm":
                fileFormat = 2;
                break;
            case ".mp3":
                fileFormat = 3;
                break;
            case ".jpg":
                fileFormat = 4;
                break;
        }
        PendingIntent pendingIntent;
        switch(fileFormat) {
            case 0:
                pendingIntent = createPendingIntent("video/3gpp", mDownloadFileName);
                break;
            case 1:
                pendingIntent = createPendingIntent("video/mp4", mDownloadFileName);
                break;
            case 2:
                pendingIntent = createPendingIntent("video/webm", mDownloadFileName);
                break;
            case 3:
                // MP3 files get the wildcard audio type, so any audio player can offer to open
                // them.
                pendingIntent = createPendingIntent("audio/*", mDownloadFileName);
                break;
            case 4:
                pendingIntent = createPendingIntent("image/jpeg", mDownloadFileName);
                break;
            default:
                pendingIntent = null;
                break;
        }

        // Removes every notification this app has posted, including a local one under ID 1, before
        // the finished notice is posted again under 2355.
        notificationManagerCompat.cancelAll();
        if(mNotifBuilder != null && mContext != null){
            // A progress of (0, 0, false) removes the bar, auto-cancel dismisses the notice once
            // tapped, and the title switches to the full, untruncated file name.
            mNotifBuilder.setContentText(mContext.getResources().getString(R.string.download_complete))
                         .setProgress(0,0,false)
                         .setSmallIcon(android.R.drawable.stat_sys_download_done)
                         .setContentTitle(mDownloadFileName)
                         .setContentIntent(pendingIntent)
                         .setAutoCancel(true);
        }
        // The in-progress flag is cleared even when no builder exists; the other flag set during
        // the download is left as it is.
        mSharedPreferences.edit().putBoolean("shared_prefs_is_download_in_progress", false).apply();
        if (mNotifBuilder != null) {
            notificationManagerCompat.notify(2355, mNotifBuilder.build());
        }
    }

    /**
     * Reposts the same notification as cancelled, with no content intent and without changing the
     * preference flags.
     */
    public void stopDownloadNotification(NotificationManagerCompat notificationManagerCompat) {
        //no download notification has been created
        if (mNotifBuilder == null){
            return;
        }
        mNotifBuilder.setContentText(mContext.getResources().getString(R.string.download_canceled))
                     .setProgress(0,0,false)
                     .setSmallIcon(android.R.drawable.stat_sys_download_done)
                     .setContentTitle(mDownloadFileName)
                     .setAutoCancel(true);
        notificationManagerCompat.notify(2355, mNotifBuilder.build());

    }

    //return notification file name regards dots if needed
    private CharSequence getNameForNotification(String downloadFileName, DownloadObject downloadObject) {
        CharSequence notifFileName;
        // Names longer than 14 characters keep their first 15, then "..." and the extension from
        // getFormat: "abcdefghijklmnopqrst" with ".mp4" becomes "abcdefghijklmno....mp4". A
        // 15-character name still gets the suffix although nothing is cut.
        if (downloadFileName.length() > 14){
            notifFileName = downloadFileName.substring(0,15) + "..." + new FileManagerItemHelper().getFormat(downloadObject);
        } else {
            notifFileName = downloadFileName;
        }
        return notifFileName;
    }

    private PendingIntent createPendingIntent(String type, String downloadFileName){
        // The file is expected in the DownloadHelper folder at the root of external storage;
        // FileProvider.getUriForFile throws IllegalArgumentException if the provider's configured
        // paths do not cover it, and the authority must match the provider the app declares.
        String downloadPath = Environment.getExternalStorageDirectory() + "/DownloadHelper/";
        File file = new File(downloadPath + downloadFileName);
        Intent openDownloadsIntent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(mContext,
                "com.example.savefromNew.provider",file));
        // The read grant lets the receiving app open the content URI, which it could not read
        // otherwise.
        openDownloadsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Data and type are set in one call because setData alone clears the type and setType
        // alone clears the data; this replaces the URI given in the constructor with the same URI.
        openDownloadsIntent.setDataAndType(FileProvider.getUriForFile(mContext,
                "com.example.savefromNew.provider",
        file), type);
        // Request code 0 is shared, but intents are told apart by their data URI, so each file
        // gets its own PendingIntent.
        return PendingIntent.getActivity(mContext, 0, openDownloadsIntent, 0);
    }


    /*
        LOCAL NOTIFICATIONS
     */


    public void localNotification(Context context, NotificationManagerCompat notificationManagerCompat, Intent intent) {
        // Shows the "local_notif_message" extra as expandable text; tapping it opens MainActivity
        // with the "retention" action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel_vdp_local_notif");
        Intent mMainActivityIntent = new Intent(context, MainActivity.class);
        mMainActivityIntent.setAction("retention");
        // With request code 0 and FLAG_UPDATE_CURRENT, intents to MainActivity are told apart by
        // action, so each action keeps one PendingIntent whose extras are replaced on every call.
        PendingIntent mContentIntent = PendingIntent.getActivity(
                context, 0, mMainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText(intent.getStringExtra("local_notif_message"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(intent.getStringExtra("local_notif_message")))
                .setContentIntent(mContentIntent)
                .setSmallIcon(R.drawable.ic_splash_logo)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
        // ID 1 is shared by all local notifications, so posting one replaces any other still
        // showing.
        notificationManagerCompat.notify(1, builder.build());
    }

    public void rediscoverDayLocalNotification(Context context, NotificationManagerCompat notificationManagerCompat,
                                               Intent intent, ArrayList<String> imagesList) {
        // Opens MainActivity with the "rediscover" action and the image list; CLEAR_TOP with
        // SINGLE_TOP brings a running MainActivity to the front and delivers the intent to it
        // instead of stacking a new copy.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel_vdp_local_notif");
        Intent mMainActivityIntent = new Intent(context, MainActivity.class);
        mMainActivityIntent.setAction("rediscover");
        mMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainActivityIntent.putExtra("images", imagesList);
        mMainActivityIntent.putExtra("local_notif_state", 363421);
        PendingIntent mContentIntent = PendingIntent.getActivity(
                context, 0, mMainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText(context.getResources().getString(R.string.rediscover_this_day_1_year_ago))
                .setContentIntent(mContentIntent)
                .setSmallIcon(R.drawable.ic_splash_logo)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
        notificationManagerCompat.notify(1, builder.build());
    }

    public void whatsAppLocalNotification(Context context, NotificationManagerCompat notificationManagerCompat, ArrayList<String> imagePaths) {
        // Follows the same pattern as the rediscover notification, with the "whats_app" action,
        // the image paths and its own state marker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel_vdp_local_notif");
        Intent mMainActivityIntent = new Intent(context, MainActivity.class);
        mMainActivityIntent.setAction("whats_app");
        mMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainActivityIntent.putExtra("image_paths", imagePaths);
        mMainActivityIntent.putExtra("local_notif_state", 798234);
        PendingIntent mContentIntent = PendingIntent.getActivity(
                context, 0, mMainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText(context.getResources().getString(R.string.whats_app_new_images))
                .setContentIntent(mContentIntent)
                .setSmallIcon(R.drawable.ic_splash_logo)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
        notificationManagerCompat.notify(1, builder.build());
    }

    public void fileLocalNotification(Context context, NotificationManagerCompat notificationManagerCompat, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notif_channel_vdp_local_notif");
        Intent mMainActivityIntent = new Intent(context, MainActivity.class);
        // The action is the message text itself, so different messages get distinct
        // PendingIntents, while a repeated message reuses one and has its extras updated.
        mMainActivityIntent.setAction(intent.getStringExtra("local_notif_message"));
        mMainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A missing or unlisted state reads as 0 and matches no case, so neither a state nor a
        // file name is forwarded. 126712 is forwarded as DOC_STATE.
        switch (intent.getIntExtra("local_notif_state", 0)) {
            // Only this state also forwards a timestamp, which defaults to 0 when the incoming
            // intent lacks it.
            case 9462:
                mMainActivityIntent.putExtra("local_notif_state", 9462);
                mMainActivityIntent.putExtra("local_notif_file_name", intent.getStringExtra("local_notif_file_name"));
                mMainActivityIntent.putExtra("local_notif_time_stamp", intent.getLongExtra("local_notif_time_stamp", 0));
                break;
            case 66352:
                mMainActivityIntent.putExtra("local_notif_state", 66352);
                mMainActivityIntent.putExtra("local_notif_file_name", intent.getStringExtra("local_notif_file_name"));
                break;
            case 67322:
                mMainActivityIntent.putExtra("local_notif_state", 67322);
                mMainActivityIntent.putExtra("local_notif_file_name", intent.getStringExtra("local_notif_file_name"));
                break;
            case 126712:
            case FileLocalNotificationsHelper.DOC_STATE:
                mMainActivityIntent.putExtra("local_notif_state", FileLocalNotificationsHelper.DOC_STATE);
                mMainActivityIntent.putExtra("local_notif_file_name", intent.getStringExtra("local_notif_file_name"));
                break;
        }
        PendingIntent mContentIntent = PendingIntent.getActivity(
                context, 0, mMainActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentText(intent.getStringExtra("local_notif_message"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(intent.getStringExtra("local_notif_message")))
                .setContentIntent(mContentIntent)
                .setSmallIcon(R.drawable.ic_splash_logo)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW);
        notificationManagerCompat.notify(1, builder.build());
    }
}
