/*
 * Shows the download that is running now and the queue of waiting downloads, and updates both from
 * callbacks sent by the host activity. When the view is created, the current download's title,
 * format, size and icon are restored from the "shared_prefs_events" preferences. After that,
 * onDownloadProgressUpdate refreshes the block on each tick and records mCurrentDownloadObject.
 * The popup menu and onNetworkConnectionLost use that field to pause the request through
 * PRDownloader and then report the cancel or delete to the activity. The fragment casts the host
 * activity to the listener interfaces, so the host must implement them. The isAllFilesIsCanceled
 * flag, set by onDownloadQueueIsAllCanceled, stops progress ticks from showing the
 * current-download block again.
 */
package com.example.savefromNew.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.savefromNew.App;
import com.example.savefromNew.R;
import com.example.savefromNew.activity.AnalyticsActivity;
import com.example.savefromNew.activity.MainActivity;
import com.example.savefromNew.adapter.ProcessingFilesRecyclerAdapter;
import com.example.savefromNew.helper.AnalyticHelper;
import com.example.savefromNew.helper.AnalyticsHelperManager;
import com.example.savefromNew.interfaceHelper.OnDownloadFileIsCanceledListener;
import com.example.savefromNew.interfaceHelper.OnDownloadFileIsDeletedListener;
import com.example.savefromNew.interfaceHelper.OnDownloadQueueIsAllCanceledFilesListener;
import com.example.savefromNew.interfaceHelper.OnFileInQueueDeletedListener;
import com.example.savefromNew.interfaceHelper.OnFileInQueueRestartedListener;
import com.example.savefromNew.model.AnalyticsConstants;
import com.example.savefromNew.model.CustomProgressBar;
import com.example.savefromNew.model.DownloadObject;
import com.example.savefromNew.service.DownloadService;
import com.prdownloader.PRDownloader;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ProcessingFilesFragment extends Fragment implements CustomProgressBar.OnProgressChangedListener, MainActivity.OnDownloadProgressUpdateListener,
        MainActivity.OnDownloadQueueChangeListener, MainActivity.OnAllFilesDownloadedListener, OnDownloadQueueIsAllCanceledFilesListener, OnFileInQueueDeletedListener, OnFileInQueueRestartedListener {

    private TextView mTvDownloadObjectTitle;
    private TextView mTvFormat;
    private TextView mTvTintQueue;
    private TextView mTvSize;
    private LinearLayout emptyState;
    private TextView mTvTime;
    private ImageView mIvIsNoSound;
    private ImageView mIvTypeIcon;
    private ImageView mIvMenu;
    private CustomProgressBar mPbDownloadProcess;
    private ConstraintLayout mClCurrentDownloadBlock;
    private Button mBtnIntercomTest;
    private Button mBtnAnalytic;
    private ArrayList<DownloadObject> mAlDownloadQueue;
    private ProcessingFilesRecyclerAdapter adapter;
    private RecyclerView mRvDownloadQueue;
    private DownloadObject mCurrentDownloadObject;

    /**
     * Public flag, separate from Fragment.isAdded(). It is set true in onCreate and onResume and
     * false in onPause, so it tracks whether the fragment is in the foreground.
     */
    public boolean isAdded = false;
    /**
     * Starts false so that the first progress update reloads the icon even if its title matches
     * the one restored from preferences. It is set true once that load runs.
     */
    public boolean isImageLoaded = false;
    /**
     * While true, progress updates leave the current-download block hidden.
     * onDownloadQueueIsAllCanceled sets it and clears it.
     */
    private boolean isAllFilesIsCanceled = false;

    private AnalyticHelper mAnalyticHelper;
    private AnalyticsHelperManager analyticsHelper;

    private SharedPreferences mSharedPreferences;


    public ProcessingFilesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAdded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_processing_files, container, false);

        if (getActivity() != null) {
            mSharedPreferences = getActivity().getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE);
            analyticsHelper = new AnalyticsHelperManager(getActivity(), App.authentication);
        }
        mAnalyticHelper = new AnalyticHelper(getActivity());

        // Registering a listener makes the root view clickable, so taps on empty areas are
        // consumed here and do not pass through to views behind the fragment.
        view.findViewById(R.id.fragment_processing_files).setOnClickListener(v -> {

        });

        view.findViewById(R.id.back).setOnClickListener(v ->
                        Objects.requireNonNull(getActivity()).onBackPressed()
                );

        mTvDownloadObjectTitle = view.findViewById(R.id.text_view_title);
        mTvFormat = view.findViewById(R.id.text_view_format);
        mTvTintQueue = view.findViewById(R.id.text_view_queue);
        mTvSize = view.findViewById(R.id.text_view_size);
        emptyState = view.findViewById(R.id.empty_state);
        mTvTime = view.findViewById(R.id.text_view_time);
        mIvIsNoSound = view.findViewById(R.id.image_view_no_sound);
        mIvTypeIcon = view.findViewById(R.id.image_view_type_icon);
        mIvMenu = view.findViewById(R.id.image_view_menu);

        mClCurrentDownloadBlock = view.findViewById(R.id.constraint_layout_current_download_block);

        view.findViewById(R.id.download_video).setOnClickListener(v -> {
            Objects.requireNonNull(getActivity()).onBackPressed();
        });

        mBtnIntercomTest = view.findViewById(R.id.button_intercom_test);
        mBtnIntercomTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intercom.client().displayMessenger();
            }
        });

        mBtnAnalytic = view.findViewById(R.id.button_analytic);
        mBtnAnalytic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AnalyticsActivity.class));
            }
        });

        mPbDownloadProcess = view.findViewById(R.id.progress_bar_download);
        mPbDownloadProcess.setOnProgressChangedListener(this);

        mRvDownloadQueue = view.findViewById(R.id.recycler_view_download_queue);

        // Rebuilds the current-download block from the values stored for the running download, so
        // the screen shows it before the first progress callback arrives.
        if (mSharedPreferences.getBoolean("shared_prefs_is_download_in_progress", false)) {
            emptyState.setVisibility(View.GONE);
            mTvDownloadObjectTitle.setText(mSharedPreferences.getString("shared_prefs_current_download_file_title", ""));

            mTvFormat.setText(getMimeType(Objects.requireNonNull(mSharedPreferences.getString("shared_prefs_current_download_file_type", ""))));

            if(mSharedPreferences.getBoolean("shared_prefs_current_download_file_is_no_audio", false)) {
                mIvIsNoSound.setVisibility(View.VISIBLE);
            } else {
                mIvIsNoSound.setVisibility(View.GONE);
            }

            // Turns bytes into megabytes with one decimal. For example, 12,345,678 gives
            // 12.345678, times 10 is 123.46, rounded to 123, divided by 10 is 12.3. The default
            // 10000 shows as 0.0.
            mTvSize.setText(String.valueOf(Math.round((mSharedPreferences.getLong("shared_prefs_current_download_file_size", 10000) / 1000000.0) * 10) / 10.0));

            // Calls the Fragment method, not the isAdded field. Glide is given this fragment only
            // while it is attached.
            if (isAdded()) {
                Glide.with(this)
                        .load(getTypeIcon(Objects.requireNonNull(mSharedPreferences.getString("shared_prefs_current_download_file_type", ""))))
                        .into(mIvTypeIcon);
            }

            mClCurrentDownloadBlock.setVisibility(View.VISIBLE);
        }


        // Without arguments, or without that key, mAlDownloadQueue stays null and is passed to the
        // adapter as null.
        if (getArguments() != null) {
            mAlDownloadQueue = getArguments().getParcelableArrayList("array_list_download_queue");

            if (mAlDownloadQueue != null) {
                if (mAlDownloadQueue.size() != 0) {
                    mRvDownloadQueue.setVisibility(View.VISIBLE);
                    emptyState.setVisibility(View.GONE);
                    mTvTintQueue.setVisibility(View.VISIBLE);
                } else {
                    mRvDownloadQueue.setVisibility(View.GONE);
                    mTvTintQueue.setVisibility(View.GONE);
                }
            }
        }

        mIvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view);
            }
        });

        mClCurrentDownloadBlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMenu(v);
                return true;
            }
        });

        mRvDownloadQueue.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProcessingFilesRecyclerAdapter(mAlDownloadQueue, this, this, this);
        mRvDownloadQueue.setAdapter(adapter);

        showAnalyticButton();

        return view;
    }

    private void showMenu(View view) {
        if (getActivity() != null) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {

                        case R.id.action_cancel:
                            // No progress update has set a current download yet, so there is
                            // nothing to cancel. The item still counts as handled.
                            if(mCurrentDownloadObject == null) {
                                return true;
                            }
                            analyticsHelper.sendEvent(
                                    "download",
                                    "stop",
                                    String.valueOf(mPbDownloadProcess.getProgress()),
                                    null,
                                    null,
                                    false,
                                    String.valueOf(mCurrentDownloadObject.getFilesize() / 1000000),
                                    AnalyticsConstants.FILE_SIZE,
                                    mCurrentDownloadObject.getSubNameFormatted().replace("p", "") + "p",
                                    AnalyticsConstants.QUALITY,
                                    null,
                                    null
                            );
                            cancelDownload(getActivity());
                            break;
                        case R.id.action_delete:
                            if(mCurrentDownloadObject == null)
                                return true;
                            // Pauses the request and then deletes its partial temp file, which is
                            // named by App.downloadingFileName. Only after that is the activity
                            // told that the object is marked deleted.
                            PRDownloader.pause(mCurrentDownloadObject.getId());

                            removeFile(App.downloadingFileName);

                            if (getActivity() != null) {
                                OnDownloadFileIsDeletedListener onDownloadFileIsDeletedListener = (OnDownloadFileIsDeletedListener) getActivity();
                                if(mCurrentDownloadObject != null) {
                                    mCurrentDownloadObject.setDeleted(true);
                                    onDownloadFileIsDeletedListener.onDownloadFileIsDeleted(mCurrentDownloadObject);
                                }
                            }


                            analyticsHelper.sendEvent(
                                    "download",
                                    "remove",
                                    "",
                                    null,
                                    "download_delete",
                                    false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            return true;
                    }
                    // Also reached after the cancel branch, which breaks instead of returning.
                    return false;
                }
            });
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.download_file_kebab_menu, popupMenu.getMenu());
            popupMenu.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isAdded = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isAdded = false;
    }


    /**
     * Deletes <external storage>/DownloadHelper/<fileName>.temp if it exists, otherwise does
     * nothing.
     */
    private void removeFile(String fileName) {
        String filepath = Environment.getExternalStorageDirectory() + "/DownloadHelper/";
        File sdCardHiddenDirectory = new File(filepath + fileName + ".temp");
        if (sdCardHiddenDirectory.exists()) {
            sdCardHiddenDirectory.delete();
        }
    }

    @Override
    public void onProgressChanged(int i) {}

    @Override
    public void onDownloadProgressUpdate(int progress, String title, boolean isNoAudio, String type, long fileSize, long time, DownloadObject downloadObject) {
        if (mPbDownloadProcess != null) {
            // Brings the block back on the next tick after it was hidden, unless the whole queue
            // was canceled.
            if(mClCurrentDownloadBlock.getVisibility() != View.VISIBLE && !isAllFilesIsCanceled) {
                mClCurrentDownloadBlock.setVisibility(View.VISIBLE);
            }
            emptyState.setVisibility(View.GONE);


            if (isAdded()) {
                // Reloads the icon only when a new title arrives or on the first update. The type
                // icon shows at once, and loadImage later replaces it with a video frame when one
                // can be extracted.
                if (!title.equals(mTvDownloadObjectTitle.getText().toString()) || !isImageLoaded) {
                    isImageLoaded = true;
                    Glide.with(this)
                            .load(getTypeIcon(type))
                            .into(mIvTypeIcon);
                    loadImage(downloadObject.getUrl(), mIvTypeIcon);
                }
            }

            mPbDownloadProcess.setProgress(progress);
            mTvDownloadObjectTitle.setText(title);

            if(isNoAudio) {
                mIvIsNoSound.setVisibility(View.VISIBLE);
            } else {
                mIvIsNoSound.setVisibility(View.GONE);
            }

            mTvFormat.setText(getMimeType(type));
            // Same one-decimal megabyte conversion as when the view is restored.
            mTvSize.setText(String.valueOf(Math.round((fileSize / 1000000.0) * 10) / 10.0));

            if (getActivity() != null) {
                // CALCULATING_TIME is a marker value for an unknown remaining time, and it shows a
                // placeholder instead of a number. The time is otherwise in milliseconds.
                if(time != DownloadService.CALCULATING_TIME) {
                    if (time <= 60000) {
                        // Up to one minute, only seconds are shown, and a negative estimate is
                        // shown as 0.
                        long timeInSecond = time / 1000;
                        if (timeInSecond < 0)
                            mTvTime.setText(getResources().getString(R.string.time_in_seconds, String.valueOf(0)));
                        else
                            mTvTime.setText(getResources().getString(R.string.time_in_seconds, String.valueOf(timeInSecond)));
                    } else if (time > 60001) {
                        // Splits the time into whole minutes and the seconds left over. For
                        // example, 125,000 ms gives 2 minutes, and (125,000 − 120,000) / 1000
                        // gives 5 seconds.
                        int timeInMinute = (int) (time / 60000);
                        int timeInSecond = (int) (time - (timeInMinute * 60000)) / 1000;
                        mTvTime.setText(getResources().getString(R.string.time_in_minutes,
                                String.valueOf(timeInMinute),
                                String.valueOf(timeInSecond))
                        );
                    }
                } else {
                    mTvTime.setText(getResources().getString(R.string.calculate_the_time));
                }
            }
            // A finished download is not stored. At 100 with other items still queued, the
            // previous value is kept.
            if (progress != 100) {
                mCurrentDownloadObject = downloadObject;
            }
            // The last file has finished with nothing queued. The empty state returns, and the
            // current download is cleared so the menu actions do nothing.
            if (progress == 100 && mAlDownloadQueue.size() == 0) {
                emptyState.setVisibility(View.VISIBLE);
                mCurrentDownloadObject = null;
            }
        }
    }

    /**
     * Frame extraction runs off the main thread because MediaMetadataRetriever reads the remote
     * source. Only the Glide call is posted back to the UI thread, and it is skipped if the
     * fragment has left its activity by then.
     */
    private void loadImage(String link, ImageView imageView) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (getActivity() != null && getContext() != null) {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(link, new HashMap<String, String>());
                        // 10,000,000 microseconds is the 10-second mark. OPTION_CLOSEST_SYNC takes
                        // the nearest sync frame, which can fall before or after that point.
                        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(10000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);  //unit in microsecond
                        mediaMetadataRetriever.release();
                        getActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                Glide.with(getContext())
                                        .load(bitmap)
                                        .centerCrop()
                                        .into(imageView);
                            }
                        });
                    }
                } catch (RuntimeException | IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Maps the format label to the text shown under the title. Any label not listed here,
     * including "", gives an empty string.
     */
    private String getMimeType(String type) {
        switch (type) {
            case "3GP":
                return "video/3gp";
            case "MP4":
                return "video/mp4";
            case "MP3":
                return "audio/mpeg";
            case "WEBM":
                return "video/webm";
            case "JPG":
                return "document/jpg";
        }
        return "";
    }

    /**
     * Only MP3 and JPG have their own icons. Every other label, including "", gets the video icon.
     */
    private int getTypeIcon(String type) {
        switch (type) {
            case "MP3":
                return R.drawable.ic_noun_audio_folder_1;
            case "JPG":
                return R.drawable.ic_noun_image_folder_1;
        }
        return R.drawable.ic_noun_video_folder_1;
    }

    private void showAnalyticButton() {
        // This only ever makes the button visible. When the flag is off, the button keeps whatever
        // visibility it already has.
        if (mSharedPreferences.getBoolean("shared_prefs_show_analytic_logs", false)) {
            mBtnAnalytic.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDownloadQueueChange(ArrayList<DownloadObject> alDownloadQueue) {
        // The adapter is updated even when the view fields are not yet set. The visibility changes
        // below run only after onCreateView has assigned emptyState.
        if(adapter != null) {
            adapter.changeDownloadQueue(alDownloadQueue);
        }
        // An empty queue hides the list and its heading but does not show the empty state. That
        // happens only on a completed progress update.
        if (alDownloadQueue.size() == 0) {
            if (emptyState != null) {
                mRvDownloadQueue.setVisibility(View.GONE);
                mTvTintQueue.setVisibility(View.GONE);
            }
        } else {
            if (emptyState != null) {
                mRvDownloadQueue.setVisibility(View.VISIBLE);
                mTvTintQueue.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNetworkConnectionLost(DownloadObject downloadObject, Activity activity) {
        // Every step here goes through the activity passed in, not getActivity(). The preferences
        // and the analytics helper are re-created from it.
        mCurrentDownloadObject = downloadObject;
        if (activity != null) {
            mSharedPreferences = activity.getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE);
            // The object is retitled with the name of the file being downloaded, and that name is
            // saved under "file_name_after_network_error" before the cancel.
            mCurrentDownloadObject.setTitle(App.downloadingFileName);
            mSharedPreferences.edit().putString("file_name_after_network_error", mCurrentDownloadObject.getTitle()).apply();
            mAnalyticHelper = new AnalyticHelper(activity);
            cancelDownload(activity);
        }
    }


    /**
     * Always returns true. With no current download it does nothing. The context must implement
     * OnDownloadFileIsCanceledListener, or the cast throws ClassCastException.
     */
    private boolean cancelDownload(Context context) {
        if(mCurrentDownloadObject == null) {
            return true;
        }
        PRDownloader.pause(mCurrentDownloadObject.getId());

        if (context != null) {
            OnDownloadFileIsCanceledListener onDownloadFileIsCanceledListener = (OnDownloadFileIsCanceledListener) context;
            mCurrentDownloadObject.setCanceled(true);
            onDownloadFileIsCanceledListener.onDownloadFileIsCanceled(mCurrentDownloadObject);
            // Sets the canceled object on the shared LiveData holder and posts the same holder
            // again, so its observers are notified.
            if(App.downloadedLiveData.getValue() != null) {
                App.downloadedLiveData.getValue().setCurrentDownloadObject(mCurrentDownloadObject);
                App.downloadedLiveData.postValue(App.downloadedLiveData.getValue());
            }
        }
        return true;
    }

    @Override
    public void onAllFilesDownloaded() {
        // The null check covers calls made before onCreateView has bound the views.
        if(mClCurrentDownloadBlock != null) {
            mClCurrentDownloadBlock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownloadQueueIsAllCanceled(boolean isCanceled) {
        // True hides the block and keeps it hidden on later progress ticks. False only lifts that
        // block, and the next tick shows the block again.
        if(isCanceled) {
            isAllFilesIsCanceled = true;
            if(mClCurrentDownloadBlock != null) {
                mClCurrentDownloadBlock.setVisibility(View.GONE);
            }
        } else {
            isAllFilesIsCanceled = false;
        }
    }


    @Override
    public void onFileInQueueDeleted(DownloadObject downloadObject) {
        // The remove event is sent only for a real item. Its size and quality are formatted the
        // same way as in the stop event.
        if(downloadObject != null) {
            analyticsHelper.sendEvent(
                    "download",
                    "remove",
                    "",
                    null,
                    "download_delete",
                    false,
                    String.valueOf(downloadObject.getFilesize() / 1000000),
                    AnalyticsConstants.FILE_SIZE,
                    downloadObject.getSubNameFormatted().replace("p", "") + "p",
                    AnalyticsConstants.QUALITY,
                    null,
                    null
            );
        }
        // The item's own temp file is removed before the activity is told. Only a started item has
        // one: it carries its request id and its file name as title.
        if (downloadObject != null && downloadObject.getId() != 0) {
            removeFile(downloadObject.getTitle());
        }

        // The activity is notified even when the object is null. It must implement
        // OnFileInQueueDeletedListener.
        if (getActivity() != null) {
            OnFileInQueueDeletedListener onFileInQueueDeletedListener = (OnFileInQueueDeletedListener) getActivity();
            onFileInQueueDeletedListener.onFileInQueueDeleted(downloadObject);
        }
    }

    @Override
    public void onFileInQueueRestarted(DownloadObject downloadObject, int adapterPosition) {
        // The restart itself is handled by the activity, with the adapter position passed through
        // unchanged. The resume event is sent even when the fragment is detached.
        if (getActivity() != null) {
            OnFileInQueueRestartedListener onFileInQueueRestartedListener = (OnFileInQueueRestartedListener) getActivity();
            onFileInQueueRestartedListener.onFileInQueueRestarted(downloadObject, adapterPosition);
        }
        analyticsHelper.sendEvent(
                "download",
                "resume",
                "",
                null,
                "download_continue",
                false,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

}
