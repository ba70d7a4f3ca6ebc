/*
 * Routes downloads between the screens and DownloadService. A click either starts a download at
 * once or appends it to downloadQueue. The service reports back through broadcasts, which
 * downloadReceiver turns into progress for the queue screen and App.downloadedLiveData. Each
 * finish, cancel or deletion calls startNextDownload, which takes the first queued entry that is
 * not canceled. The browser and files screens are swapped by showScreen, while the queue and
 * search screens are overlays on the back stack. Storage permission gates every start: a pending
 * click and the tutorial are held and resumed after a grant, and the queue is cleared on denial.
 */
package com.example.savefromNew.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.fragment.BadReviewDialogFragment
import com.example.savefromNew.fragment.BrowserFragment
import com.example.savefromNew.fragment.FileManagerFragment
import com.example.savefromNew.fragment.ProcessingFilesFragment
import com.example.savefromNew.fragment.RequestPermissionsDialogFragment
import com.example.savefromNew.fragment.SearchFragment
import com.example.savefromNew.fragment.categories.CategoriesFragment
import com.example.savefromNew.fragment.update.UpdateAppDialogFragment
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.interfaceHelper.OnDownloadFileIsCanceledListener
import com.example.savefromNew.interfaceHelper.OnDownloadFileIsDeletedListener
import com.example.savefromNew.interfaceHelper.OnFileInQueueDeletedListener
import com.example.savefromNew.interfaceHelper.OnFileInQueueRestartedListener
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.DownloadedLiveDataObject
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.service.DownloadService
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The host: shows the browser and the files screen behind a bottom bar, keeps the download queue
 * and feeds DownloadService's broadcasts to the screens.
 */
class MainActivity : AppCompatActivity(),
        BrowserFragment.BrowserFragmentListener,
        CategoriesFragment.CategoriesPagerFragmentListener,
        BadReviewDialogFragment.BadReviewDialogListener,
        RequestPermissionsDialogFragment.OnGotItClickListener,
        OnDownloadFileIsDeletedListener,
        OnDownloadFileIsCanceledListener,
        OnFileInQueueDeletedListener,
        OnFileInQueueRestartedListener {

    // Implemented by the queue screen. In this class it is fed only through showProgress, with
    // time being either the service's measured value or DownloadService.CALCULATING_TIME.
    interface OnDownloadProgressUpdateListener {
        fun onDownloadProgressUpdate(progress: Int, title: String, isNoAudio: Boolean, type: String, fileSize: Long, time: Long, downloadObject: DownloadObject)
        fun onNetworkConnectionLost(downloadObject: DownloadObject, activity: Activity)
    }

    // queueChanged passes the live downloadQueue instance itself, not a copy.
    interface OnDownloadQueueChangeListener {
        fun onDownloadQueueChange(downloadQueue: ArrayList<DownloadObject>)
    }

    interface OnAllFilesDownloadedListener {
        fun onAllFilesDownloaded()
    }

    private lateinit var analyticsHelper: AnalyticsHelperManager
    private var browserFragment: BrowserFragment? = null
    private var categoriesFragment: CategoriesFragment? = null
    private var processingFilesFragment: ProcessingFilesFragment? = null
    private var fileManagerFragment: FileManagerFragment? = null
    // Web view state saved by the browser; it is handed to a new BrowserFragment when one has to
    // be created.
    private var webViewBundle: Bundle? = null
    // Holds waiting entries plus canceled ones kept for restart. The running download is never in
    // it; it lives in currentDownload.
    private val downloadQueue = ArrayList<DownloadObject>()
    // Non-null from startDownload until the service reports a finish or the download is canceled
    // or deleted; it decides between starting now and queueing.
    private var currentDownload: DownloadObject? = null
    // Set when the browser's tutorial asked for permission, so the tutorial resumes once
    // permission is granted.
    private var tutorialAfterPermission = false
    // Only the latest click made without permission waits here; it is retried after a grant and
    // dropped on denial.
    private var downloadAfterPermission: DownloadObject? = null

    // The files tab starts halfway across the bottom bar; the browser asks before the first layout.
    override val position: Int
        get() = resources.displayMetrics.widthPixels / 2

    // Each action except the no-space toast needs the DownloadObject extra; a broadcast without it
    // is ignored.
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadObject = intent.getParcelableExtra<DownloadObject>("download_object")
            val fileSize = intent.getLongExtra("file_lenght", 0)
            val time = intent.getLongExtra("file_download_time", 0)
            when (intent.action) {
                "intent_filter_broadcast_pre_download" -> downloadObject?.let { onPreDownload(it, fileSize) }
                "intent_filter_broadcast_download_progress" -> downloadObject?.let {
                    // count is treated as kilobytes and file_lenght as total bytes. For example,
                    // 512 of 1,048,576 bytes gives 512*1024*100/1048576 = 50. The cap at 99 leaves
                    // 100 to onDownloadFinished, and an unknown size of 0 shows 0.
                    val kiloBytes = intent.getIntExtra("count", 0).toLong()
                    val progress = if (fileSize > 0) (kiloBytes * 1024 * 100 / fileSize).toInt().coerceIn(0, 99) else 0
                    // Also published to LiveData, so a queue screen opened later can start from
                    // the last value (see showDownloads).
                    App.downloadedLiveData.value = DownloadedLiveDataObject(progress, it.title, fileSize, time, it)
                    showProgress(progress, it, fileSize, time)
                }
                // A failed download comes back canceled, to wait in the queue like one the user canceled.
                "intent_filter_broadcast_download_finished" -> downloadObject?.let { if (it.isCanceled) onDownloadFileIsCanceled(it) else onDownloadFinished(it, fileSize, time) }
                "intent_filter_broadcast_no_free_space" ->
                    Toast.makeText(context, R.string.not_enough_space, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Losing the network stops the running download as canceled, so the queue moves on.
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a running download can be lost; with nothing running, connectivity changes are
            // ignored.
            val download = currentDownload ?: return
            // EXTRA_NO_CONNECTIVITY is true only when all connectivity is gone, so a switch
            // between networks leaves the download alone. With no queue screen open, a new
            // fragment instance receives the call.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                (processingFilesFragment ?: ProcessingFilesFragment()).onNetworkConnectionLost(download, this@MainActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        analyticsHelper = AnalyticsHelperManager(this, App.authentication)
        // Read once here; after this it changes only in onRequestPermissionsResult.
        App.isWritePermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Registered in onCreate and released in onDestroy, so broadcasts still arrive while the
        // activity is in the background.
        registerReceiver(downloadReceiver, IntentFilter().apply {
            addAction("intent_filter_broadcast_pre_download")
            addAction("intent_filter_broadcast_download_progress")
            addAction("intent_filter_broadcast_download_finished")
            addAction("intent_filter_broadcast_no_free_space")
        })
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        browserTab.setOnClickListener { showBrowser() }
        filesTab.setOnClickListener { showDownloadedFolder() }
        // The count is kept in preferences, so the badge survives restarts.
        updateBadge()
        // After a recreation the fragment manager has brought the screens back.
        browserFragment = supportFragmentManager.findFragmentByTag("browser") as BrowserFragment?
        categoriesFragment = supportFragmentManager.findFragmentByTag("categories") as CategoriesFragment?
        if (savedInstanceState == null) showBrowser()
        // Runs on every creation, recreations included, so the optional update dialog can be
        // offered again.
        checkVersion()
    }

    // Remote config names the oldest version that may run and the latest one.
    private fun checkVersion() {
        val config = FirebaseRemoteConfig.getInstance()
        config.setDefaults(R.xml.remote_config_defaults)
        // The listener also runs when the fetch fails; it then compares against the XML defaults
        // or the last activated values.
        config.fetchAndActivate().addOnCompleteListener {
            val version = packageManager.getPackageInfo(packageName, 0).versionCode
            // For example, with a minimum of 10 and a latest of 12, version 9 gets the forced
            // update screen and this activity closes, version 11 gets the optional dialog, and
            // version 12 gets neither.
            if (version < config.getLong("min_version_code")) {
                startActivity(Intent(this, ForceUpdateActivity::class.java))
                finish()
            } else if (version < config.getLong("latest_version_code"))
                UpdateAppDialogFragment().show(supportFragmentManager, "UpdateAppDialogFragment")
        }
    }

    override fun onDestroy() {
        // Pairs with the registrations in onCreate; without it the receivers would outlive the
        // activity.
        unregisterReceiver(downloadReceiver)
        unregisterReceiver(networkReceiver)
        super.onDestroy()
    }

    // The order matters. Overlays (queue, search) are popped first. Next, the files screen moves
    // up a folder or returns to the browser. Otherwise the browser handles the press.
    override fun onBackPressed() {
        val categories = categoriesFragment
        when {
            supportFragmentManager.backStackEntryCount > 0 -> super.onBackPressed()
            categories != null && categories.isVisible -> {
                // A press that closes the files guide goes no further.
                val guideShown = bottomBarShade.visibility == View.VISIBLE
                // Stays on the files screen only when the pager allows going back and the file
                // manager actually moved up. Because of &&, goBack runs only when canGoBack is
                // true.
                if (!(categories.canGoBack() && fileManagerFragment?.goBack() == true) && !guideShown) showBrowser()
            }
            else -> browserFragment?.let {
                // onBrowserBackPressed always runs first; the default back handling, which may
                // close the activity, follows only when canGoBack() then returns true.
                it.onBrowserBackPressed()
                if (it.canGoBack()) super.onBackPressed()
            } ?: super.onBackPressed()
        }
    }

    private fun showScreen(fragment: Fragment, tag: String) {
        // Pops every overlay first, so switching tabs never leaves the queue or search screen on
        // top.
        supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction()
        // The files screen is removed when left, so each visit sets it up anew; the browser keeps its page.
        listOfNotNull(browserFragment, categoriesFragment).filter { it !== fragment && it.isAdded }
                .forEach { if (it is CategoriesFragment) transaction.remove(it).also { categoriesFragment = null } else transaction.hide(it) }
        // Show an instance that is already added, otherwise add it with its tag; the tag is how
        // onCreate finds it again after recreation.
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.fragmentContainer, fragment, tag)
        // commitNow applies the change at once, so isAdded and isVisible are already current for
        // the tab state and for the next showScreen.
        transaction.commitNow()
        browserTab.isSelected = fragment is BrowserFragment
        filesTab.isSelected = fragment is CategoriesFragment
    }

    // Overlays use their own container and the back stack, so Back or the next showScreen removes
    // them. commit() is asynchronous, which is why showDownloads runs the pending transactions
    // before feeding the screen.
    private fun showOverlay(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .add(R.id.overlayContainer, fragment)
                .addToBackStack(null)
                .commit()
    }

    override fun showBrowser() {
        // A new browser gets the saved web view state and whether anything is running or waiting;
        // an existing one is reused as it is.
        val fragment = browserFragment ?: BrowserFragment().apply {
            arguments = Bundle().apply {
                putBundle("true", webViewBundle)
                putBoolean("hasDownloads", currentDownload != null || downloadQueue.isNotEmpty())
            }
        }
        browserFragment = fragment
        showScreen(fragment, "browser")
    }

    override fun showDownloadedFolder() {
        // The files screen is removed when it is left (see showScreen), so this usually builds a
        // new one.
        val fragment = categoriesFragment ?: CategoriesFragment.newInstance()
        categoriesFragment = fragment
        showScreen(fragment, "categories")
        // While permission is missing, it is asked for on every visit.
        if (!App.isWritePermissionGranted) askWritePermission()
    }

    override fun showDownloads() {
        // A new queue screen each time, given a copy of the queue list rather than downloadQueue
        // itself.
        processingFilesFragment = ProcessingFilesFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList("array_list_download_queue", ArrayList(downloadQueue)) }
        }
        showOverlay(processingFilesFragment!!)
        // The screen learns the current download now, so Cancel and Delete act on it before any progress.
        currentDownload?.let {
            // Runs the overlay's pending add, so the fragment is attached before it receives
            // progress.
            supportFragmentManager.executePendingTransactions()
            // The last broadcast value is reused only if it belongs to this download (same URL);
            // otherwise progress starts from 0 with the object's own filesize.
            val live = App.downloadedLiveData.value?.takeIf { value -> value.currentDownloadObject?.url == it.url }
            showProgress(live?.progress ?: 0, it, live?.size ?: it.filesize, DownloadService.CALCULATING_TIME)
        }
    }

    override fun showSearchFragment(fragment: SearchFragment) {
        showOverlay(fragment)
    }

    // Adds one per finished file, so 2 becomes 3, and refreshes the tab badge.
    override fun changeBadgesCount() {
        val prefs = getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)
        prefs.edit().putInt("shared_prefs_finished_files_badges", prefs.getInt("shared_prefs_finished_files_badges", 0) + 1).apply()
        updateBadge()
    }

    override fun removeBadge() {
        getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE).edit()
                .putInt("shared_prefs_finished_files_badges", 0).apply()
        updateBadge()
    }

    private fun updateBadge() {
        val count = getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE).getInt("shared_prefs_finished_files_badges", 0)
        filesBadge.text = count.toString()
        filesBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    // Without permission, a second click made before the grant replaces the first.
    override fun onDownloadClick(downloadObject: DownloadObject?, host: String?) {
        downloadObject ?: return
        if (!App.isWritePermissionGranted) {
            downloadAfterPermission = downloadObject
            askWritePermission()
            return
        }
        if (currentDownload == null) startDownload(downloadObject) else fillDownloadQueue(downloadObject)
    }

    override fun fillDownloadQueue(downloadObject: DownloadObject?) {
        downloadObject ?: return
        // Without storage permission the file waits in the queue until the first one is granted and starts.
        if (currentDownload == null && App.isWritePermissionGranted) {
            startDownload(downloadObject)
            return
        }
        // Duplicates are appended as they are; removal by URL in onFileInQueueDeleted drops only
        // the first match.
        downloadQueue.add(downloadObject)
        queueChanged()
    }

    private fun startDownload(downloadObject: DownloadObject) {
        // Marked as running before the service starts, so clicks that arrive meanwhile are queued.
        currentDownload = downloadObject
        browserFragment?.downloadStarted()
        startService(Intent(this, DownloadService::class.java)
                .setAction("service_start_action")
                .putExtra("current_download_object", downloadObject))
    }

    // Canceled entries stay in place; the first one that is not canceled is taken out and started.
    // For example, [A canceled, B, C] starts B and leaves [A, C]. When none is found, remove(null)
    // changes nothing and the queue screen hears that all are done.
    private fun startNextDownload() {
        currentDownload = null
        val next = downloadQueue.firstOrNull { !it.isCanceled }
        downloadQueue.remove(next)
        queueChanged()
        if (next != null) {
            startDownload(next)
            processingFilesFragment?.onDownloadQueueIsAllCanceled(false)
        } else {
            processingFilesFragment?.onAllFilesDownloaded()
        }
    }

    private fun queueChanged() {
        // setValue needs the main thread; the callers here are UI callbacks and broadcast
        // receivers, which run there.
        App.downloadedQueue.value = downloadQueue
        processingFilesFragment?.onDownloadQueueChange(downloadQueue)
    }

    // Does nothing while no queue screen is open. The download's name field is passed as its type.
    private fun showProgress(progress: Int, download: DownloadObject, fileSize: Long, time: Long) =
            processingFilesFragment?.onDownloadProgressUpdate(progress, download.title, download.isNoAudio, download.name, fileSize, time, download)

    // Takes the service's copy as currentDownload and records the file's details in preferences,
    // then shows 0% with the time still being calculated.
    private fun onPreDownload(downloadObject: DownloadObject, fileSize: Long) {
        currentDownload = downloadObject
        getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE).edit()
                .putString("shared_prefs_current_download_file_title", downloadObject.title)
                .putString("shared_prefs_current_download_file_type", downloadObject.name)
                .putBoolean("shared_prefs_current_download_file_is_no_audio", downloadObject.isNoAudio)
                .putLong("shared_prefs_current_download_file_size", fileSize)
                .apply()
        showProgress(0, downloadObject, fileSize, DownloadService.CALCULATING_TIME)
    }

    // The browser is told whether more non-canceled files wait before startNextDownload takes the
    // next one out of the queue.
    private fun onDownloadFinished(downloadObject: DownloadObject, fileSize: Long, time: Long) {
        showProgress(100, downloadObject, fileSize, time)
        changeBadgesCount()
        App.newFileName = downloadObject.title
        browserFragment?.downloadEnded(downloadObject.title, downloadQueue.any { !it.isCanceled })
        startNextDownload()
    }

    // Reached both from the queue screen and from a finish broadcast whose object is canceled.
    override fun onDownloadFileIsCanceled(downloadObject: DownloadObject) {
        // Kept at the head of the queue, marked canceled, so the queue screen can restart it.
        downloadQueue.add(0, downloadObject)
        startNextDownload()
    }

    // A deleted running file is not queued again; the queue simply moves on.
    override fun onDownloadFileIsDeleted(downloadObject: DownloadObject) {
        startNextDownload()
    }

    // Matched by URL rather than by identity; only the first entry with that URL is removed.
    override fun onFileInQueueDeleted(downloadObject: DownloadObject) {
        downloadQueue.remove(downloadQueue.firstOrNull { it.url == downloadObject.url })
        queueChanged()
    }

    override fun onFileInQueueRestarted(downloadObject: DownloadObject, adapterPosition: Int) {
        // The flag is cleared on both the given object and the queued entry with the same URL,
        // which may be different instances. The download starts at once when nothing runs;
        // otherwise only the queue screen is refreshed.
        downloadObject.isCanceled = false
        downloadQueue.firstOrNull { it.url == downloadObject.url }?.isCanceled = false
        if (currentDownload == null) startNextDownload() else queueChanged()
    }

    override fun saveWebViewBundle(bundle: Bundle?) {
        webViewBundle = bundle
    }

    override fun writeLogs(logs: String?) {
        // A null message logs an empty line under the browser_logs tag.
        Log.d("browser_logs", logs ?: "")
    }

    override fun getWritePermission() {
        tutorialAfterPermission = true
        askWritePermission()
    }

    private fun askWritePermission() {
        // The explanation dialog comes first; the system prompt appears only after its Got it
        // (onGotItClick).
        RequestPermissionsDialogFragment().apply {
            arguments = Bundle().apply { putInt("permissions_request_code", STORAGE_PERMISSION_REQUEST) }
        }.show(supportFragmentManager, "RequestPermissionsDialogFragment")
    }

    override fun onGotItClick(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result counts, because a single permission is requested. An empty result,
        // from an interrupted prompt, counts as a denial, which drops the held click and the whole
        // queue.
        App.isWritePermissionGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (!App.isWritePermissionGranted) {
            downloadAfterPermission = null
            downloadQueue.clear()
            return queueChanged()
        }
        // The files screen loads its tabs again, now that it may read storage.
        categoriesFragment?.takeIf { it.isVisible }?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
            categoriesFragment = null
            // The flag is now true, so showDownloadedFolder does not ask again.
            showDownloadedFolder()
        }
        if (tutorialAfterPermission) {
            tutorialAfterPermission = false
            browserFragment?.tutorialClicked()
        }
        downloadAfterPermission?.let {
            downloadAfterPermission = null
            // Replayed through onDownloadClick, which starts the download or queues it depending
            // on whether another one is running.
            onDownloadClick(it, null)
        }
    }

    override fun dislikeIsClicked() {
        BadReviewDialogFragment.newInstance().show(supportFragmentManager, "BadReviewDialogFragment")
    }

    override fun mustShowRateUs() {
        // The bad-review dialog appears only until the rate-us flag is set in Authentication.
        if (App.authentication.canShowRateUs()) dislikeIsClicked()
    }

    override fun addReview(rating: Int, subject: String, review: String) {
        // The rating, subject and text go out as one label; for example, 4, "Slow" and "Hangs"
        // give "4: Slow", a line break and "Hangs".
        analyticsHelper.sendEvent("rate_us", "review", "$rating: $subject\n$review")
        Toast.makeText(this, R.string.thanks_for_review, Toast.LENGTH_SHORT).show()
    }

    override fun sendEvent(event: String?, value: String?, parameter: String?, category: String?, action: String?, label: String?, dimen: String?, dimenValue: String?) {
        // Only category, action, label and the event name reach the helper; nulls become empty
        // strings.
        analyticsHelper.sendEvent(category ?: "", action ?: "", label ?: "", firebaseKey = event)
    }

    override fun sendEventToFbWith2Parameters(value: String?, parameter: String?, value1: String?, parameter1: String?, category: String?, action: String?, label: String?, dimen: String?, dimenValue: String?) {
        // Only category, action and label are sent, with nulls as empty strings.
        analyticsHelper.sendEvent(category ?: "", action ?: "", label ?: "")
    }

    override fun showGuideBg() {
        // onBackPressed reads this shade's visibility to tell that a guide is showing.
        bottomBarShade.visibility = View.VISIBLE
    }

    override fun hideGuideBg() {
        bottomBarShade.visibility = View.GONE
    }

    override fun showGuideDownloaded() {
        // The downloaded-files guide uses the same shade over the bottom bar.
        showGuideBg()
    }

    override fun hideGuideDownloaded() {
        hideGuideBg()
    }

    override fun setFileManagerFragment(fileManagerFragment: FileManagerFragment, path: String?) {
        // Kept so Back can move up its folders and Paste reaches the latest file manager.
        this.fileManagerFragment = fileManagerFragment
    }

    override fun onFileCopyOrMove(isCopy: Boolean, fileManagerItem: FileManagerItem?, fragment: FileManagerFragment) {
        fileManagerItem ?: return
        // The snackbar stays until it is dismissed. Paste targets the file manager that is current
        // when tapped, falling back to the one that started the copy.
        Snackbar.make(root, fileManagerItem.name, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.paste_here) { (fileManagerFragment ?: fragment).pasteFile(isCopy, fileManagerItem) }
                .show()
    }

    override fun onFileCopyState(isStart: Boolean) {
        // Only the start of a copy is announced.
        if (isStart) Toast.makeText(this, R.string.copying_file, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val STORAGE_PERMISSION_REQUEST = 69
    }
}
