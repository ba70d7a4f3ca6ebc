/*
 * Runs an in-app browser screen that watches every page the user opens and offers a download
 * button when a downloader API response yields media for that page. Each navigation goes through
 * handleNewUrl: updatePage cancels the previous request and hides the button, then getRestResponse
 * asks the API, hands the reply to the local Server and loads a script page from it into a hidden
 * WebView. The hidden WebView's results come back through JSInterface or onJSONParseFinished,
 * which picks a DownloadObject by the stored quality preference and enables the button. Fields
 * such as currentUrl, call, downloadObject and the guide flags are shared by WebView callbacks,
 * Retrofit callbacks and UI-thread runnables. The host activity must implement
 * BrowserFragmentListener, and onViewCreated wires observers, both WebViews, click handlers and
 * ads before the first page loads.
 */
package com.example.savefromNew.fragment

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.adapter.BrowserHistoryRecyclerAdapter
import com.example.savefromNew.extensions.getUrlKey
import com.example.savefromNew.extensions.isUrl
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.helper.FileManagerItemHelper
import com.example.savefromNew.helper.HttpConnectionHelper
import com.example.savefromNew.helper.JsonParseHelper
import com.example.savefromNew.interfaceHelper.OnBrowserBackPressedListener
import com.example.savefromNew.interfaceHelper.OnShowBrowserHomeListener
import com.example.savefromNew.model.AnalyticsConstants
import com.example.savefromNew.model.BookmarkUrlsHelper
import com.example.savefromNew.model.BrowserHistoryModel
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.DownloadedLiveDataObject
import com.example.savefromNew.model.Quality
import com.example.savefromNew.room.AppDatabase
import com.example.savefromNew.service.DownloadService
import com.example.savefromNew.service.HTMLService
import com.example.savefromNew.service.Server
import com.example.savefromNew.ui.BrowserHome
import com.example.savefromNew.ui.LollipopFixedWebView
import com.example.savefromNew.ui.MonitoringEditText
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.my.target.nativeads.NativeAd
import com.my.target.nativeads.banners.NativePromoBanner
import com.my.target.nativeads.factories.NativeViewsFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.fragment_browser.*

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Implements many callback interfaces so that the home panel, the dialogs, the local server, the
 * JSON parser and the history list all report back into this one object and its shared state.
 */
class BrowserFragment : Fragment(), Server.MobileScriptResultListener,
    JsonParseHelper.OnJSONParseFinishedListener, MonitoringEditText.PastListener,
    BrowserHome.BrowserHomeListener, QualityDialogFragment.QualityDialogFragmentListener,
    OnShowBrowserHomeListener, OnBrowserBackPressedListener, HttpConnectionHelper.OnGetNormalObjectListener,
    NoYoutubeDialogFragment.NoYoutubeDialogFragmentListener, BrowserHistoryRecyclerAdapter.OnHistoryClickListener {
    /**
     * Taps are pushed here instead of calling the host directly, so bindDownloads can debounce
     * them into a single showDownloads call.
     */
    private val showDownloads = PublishSubject.create<Unit>()
    /**
     * Saved WebView state taken from the arguments under the key "true". When it is non-null,
     * initWebView restores it instead of choosing between the shared URL and the home panel.
     */
    private var bundle: Bundle? = null
    /**
     * A link passed in by the host. It is loaded once by initWebView and then set to null, so a
     * later initWebView call does not load it again.
     */
    private var sharedUrl: String? = null
    /**
     * Used by getUrl to cut the first web or ftp address out of text that contains "http". The
     * match must start at the beginning of the text or after a non-word character, and it ends at
     * the first character outside the final character class, such as a space.
     */
    private val urlPattern = Pattern.compile(
            "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                    + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                    + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
            Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)

    var bookmarksHight = 0
    lateinit var sharedPreferences: SharedPreferences
    var browserHistoryDy = 0

    lateinit var analyticsHelper: AnalyticsHelperManager
    private lateinit var appDatabase: AppDatabase

    /**
     * Together with previousHistoryTitle, this keeps the URL and title seen at the last 100%
     * progress event, so onProgressChanged can tell whether a second completion event repeats the
     * same page.
     */
    private var previousHistoryUrl: String? = null
    private var previousHistoryTitle: String? = null

    /**
     * Updated by onReceivedTitle. It is read only when progress reaches 100 to decide whether to
     * save the page to history and under which title.
     */
    private var pageTitle: String? = ""
    /**
     * The address the fragment treats as the current page. loadPage compares against it to skip
     * reloading the same address, and getRestResponse, analytics and the home button all read it.
     */
    var currentUrl = ""
    private var buttonGuideShown = false
    private var downloadedGuideShown = false
    var isGuideUrl = false
    var guideStarted = false
    var lastDownloadUrl = ""
    private var lastProcessingUrl = ""

    /**
     * Set to true whenever a URL is handed off for processing. errorEvent and a successful parse
     * in onJSONParseFinished set it back to false.
     */
    private var isUrlProcessing = false

    var listener: BrowserFragmentListener? = null
    var downloadEnabled = false

    var isQuery = false

    private var hasDownloads = false

    /**
     * Created in bindDownloads. onDestroy disposes it without a check, so bindDownloads has to run
     * during onViewCreated before the fragment can be destroyed.
     */
    private lateinit var disposable: CompositeDisposable

    /**
     * When true, the next successful parse in onJSONParseFinished hands the chosen object to the
     * host at once and then resets this flag.
     */
    private var mustDownload = false
    /**
     * onPause reloads and pauses the WebView only while this is true. A false value skips that
     * once, and onPause then sets it back to true.
     */
    var mustDestroy = true

    private var currentUrlLength = 0

    /**
     * The one in-flight Retrofit request, whether the geo lookup or the page lookup. updatePage
     * cancels it, so a slow response for an older page is not delivered to onResponse.
     */
    private var call: Call<String>? = null

    /**
     * The variant picked by onJSONParseFinished. When the parse returned several items, it holds
     * the pick for the last one.
     */
    var downloadObject: DownloadObject? = null

    /**
     * Default tutorial page. getGuideUrl replaces it with the remote config value "tutorial_url"
     * only when the fetch succeeds.
     */
    private var guideUrl = "https://m.facebook.com/story.php?story_fbid=000000000000000&id=000000000000000"

    /**
     * Reads the launch arguments before any view exists. Missing keys leave sharedUrl and bundle
     * null and hasDownloads false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            sharedUrl = getString("bundle_share_youtube")
            bundle = getBundle("true")
            hasDownloads = getBoolean("hasDownloads")
        }
    }

    /**
     * Rebuilt by every parse. It holds one chosen variant for each item only when the parse
     * returned more than one item.
     */
    var downloadObjectList = mutableListOf<DownloadObject>()

    /**
     * Starts the local server before the layout is inflated, so it is already listening by the
     * time the hidden WebView is asked to load the script page.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getServerInstance()
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    /**
     * Getting and starting the server are in separate try blocks. If getServer throws, mServer
     * keeps its previous value, and the safe call skips start when that value is null.
     */
    private fun getServerInstance() {

        try {
            mServer = Server.getServer()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            mServer?.start()
        } catch (e: IOException) {
            Log.d("test_log", "$e")
        }

    }

    /**
     * The order matters: bindDownloads creates the disposable that onDestroy relies on, and
     * initWebViewForDownloading installs the JS interface before initWebView can trigger a page
     * lookup that ends in the hidden WebView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        analyticsHelper = AnalyticsHelperManager(requireContext(), App.authentication)

        bookmarksHight = requireView().findViewById<LinearLayout>(R.id.topBookmarksSection).height

        sharedPreferences = requireActivity().getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)

        appDatabase = App.getInstance().appDatabase

        val transition = LayoutTransition()
        transition.enableTransitionType(LayoutTransition.CHANGING)
        mainContainer.layoutTransition = transition

        bindDownloads()

        addTextWatcher()
        bindDownload()
        listenKeyboardEvents()

        getGuideUrl()

        url.listener = this

        initWebViewForDownloading()
        initWebView()
        clicks()

        browserHome.setListener(this)
        browserHome.setBookmarkUrlsHelper(BookmarkUrlsHelper(App.authentication))

        browserHome.setHasDownloads(hasDownloads)

        val params = downloadedGuide.layoutParams as ConstraintLayout.LayoutParams
        // Offsets the downloaded-files guide by the host's position plus the start margin. For
        // example, position 120 and a start_margin of 16 px give a margin of 136 px. listener is
        // already set by onAttach at this point.
        params.marginStart = (listener?.position ?: 0) + resources.getDimensionPixelSize(R.dimen.start_margin)

        // tutorialClicked sets "show_home". This consumes the flag once, so the next view creation
        // after the tutorial opens on the home panel.
        if (sharedPreferences.getBoolean("show_home", false)) {
            if (browserHome.visibility != View.VISIBLE) {
                showHome()
                sharedPreferences.edit()
                        .putBoolean("show_home", false)
                        .apply()
            }
        }
        initAds()
    }

    /**
     * Fails fast when the host does not implement the callback contract, because most user actions
     * are forwarded through listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is BrowserFragmentListener) {
            throw RuntimeException("$context must implement BrowserFragmentListener")
        }else{
            listener = context
        }
    }

    /**
     * A visible download guide counts as finished when the fragment pauses. The host gets null
     * while the home panel is showing, and the WebView state otherwise.
     */
    override fun onPause() {
        super.onPause()
        if(downloadedGuideShown){
            analyticsHelper.sendEvent("demo", "finished")
            hideDownloadedGuide()
        }
        if (browserHome.visibility == View.VISIBLE) {
            listener?.saveWebViewBundle(null)
        }else{
            val outState = Bundle()
            webView.saveState(outState)
            listener?.saveWebViewBundle(outState)
            // On a normal pause the page is reloaded and the WebView paused. A pause right after
            // an automatic download, with mustDestroy false, skips that and only re-arms the flag.
            if (mustDestroy) {
                webView.reload()
                webView.onPause()
            }else mustDestroy = true
        }
    }

    override fun onResume() {
        super.onResume()

        webView.onResume()
    }

    /**
     * The server stopped here is fetched and started again by getServerInstance on the next
     * onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()

        webView?.destroy()
        disposable.dispose()
        mServer?.stop()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    /**
     * Chooses the ad provider from a geo lookup whose base URL comes from the "app.geoUrl" system
     * property. A body equal to "RU" loads the NativeAd SDK. Any other body, a null body or a
     * failure loads AdMob.
     */
    private fun initAds() {
        val geoService = Retrofit.Builder()
                .baseUrl(System.getProperty("app.geoUrl", "https://geo-lookup.example/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(HTMLService::class.java)

        // Uses the same call field as getRestResponse. An updatePage before the geo answer arrives
        // cancels this request, and its onFailure branch then loads AdMob.
        call = geoService.geo

        call!!.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.body() == "RU") {
                    initMyTarget()
                } else {
                    initAdmob()
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                initAdmob()
            }
        })

    }

    /**
     * Returns quietly if the fragment is already detached when the geo callback arrives. On load
     * it shows the template view and reports the advertiser, or an empty string when there is
     * none.
     */
    private fun initAdmob() {
        val context = context ?: return
        AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forUnifiedNativeAd { ad ->
                    with(requireView().findViewById<TemplateView>(R.id.templete)) {
                        visibility = View.VISIBLE
                        analyticsHelper.sendEvent("main_screen", "add_show", ad.advertiser ?: "")
                        setNativeAd(ad)
                    }
                }
                .build()
                .loadAd(AdRequest.Builder().build())
    }

    /**
     * Only onLoad and onClick do real work. onLoad builds a native view for the banner, adds it to
     * the ad frame and reports the ad source.
     */
    private fun initMyTarget() {
        val context = requireContext()
        val nativeAd = NativeAd(795647, context)
        nativeAd.setListener(object : NativeAd.NativeAdListener {

            override fun onNoAd(reason: String, ad: NativeAd) {
                print("")
            }

            override fun onShow(ad: NativeAd) {
                print("")
            }

            override fun onVideoPlay(ad: NativeAd) {
                print("")
            }

            override fun onVideoPause(ad: NativeAd) {
                print("")
            }

            override fun onVideoComplete(ad: NativeAd) {
                print("")
            }

            override fun onLoad(promoBanner: NativePromoBanner, nativeAd: NativeAd) {
                this@BrowserFragment.context?.let { currentContext ->
                    with(requireView().findViewById<FrameLayout>(R.id.nativeAdView)) {
                        visibility = View.VISIBLE
                        val adView = NativeViewsFactory.getNativeAdView(currentContext)
                        adView.setupView(promoBanner)
                        addView(adView)
                        analyticsHelper.sendEvent("main_screen", "add_show", nativeAd.adSource
                                ?: "")
                    }
                }
            }


            override fun onClick(ad: NativeAd) {
                analyticsHelper.sendEvent("main_screen", "add_click", ad.adSource
                        ?: "")
            }
        })
        nativeAd.load()
    }


    /**
     * Both observers are tied to the fragment's lifecycle and update the download strip only while
     * a web page, not the home panel, is showing.
     */
    private fun bindDownload() {
        App.downloadedLiveData.observe(this, Observer { downloaded: DownloadedLiveDataObject? ->
            if (browserHome.visibility != View.VISIBLE)
                downloadProgress(downloaded!!)
        })

        App.downloadedQueue.observe(this, Observer { downloads: ArrayList<DownloadObject>? ->
            if (browserHome.visibility != View.VISIBLE) {
                downloads?.apply {

                    // An empty list also passes this test, because zero cancelled items equals
                    // size zero, so an empty queue is hidden here before the size check.
                    if (this.count { it.isCanceled } == size) {
                        hideDownloadSection()
                        return@Observer
                    }

                    if (this.size != 0) {
                        downloadSection.visibility = View.VISIBLE
                        downloadsQuantity.visibility = View.VISIBLE
                        downloadsQuantity.text = getString(R.string.downloads_quantity, size + 1)
                    } else {
                        hideDownloadSection()
                    }
                } ?: hideDownloadSection()
            }
        })
    }

    /**
     * Uses safe calls because the observers and showHome can run when the synthetic view
     * references are null.
     */
    private fun hideDownloadSection() {
        downloadSection?.visibility = View.GONE
        downloadsQuantity?.visibility = View.GONE
    }

    /**
     * For request code 5462 the fragment returns to the home panel and reloads currentUrl behind
     * it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5462) {
            showHome()
            webView.loadUrl(currentUrl)
        }
    }

    /**
     * Forwards keyboard open and close events to the home panel. The safe call covers events that
     * arrive after the view is gone.
     */
    private fun listenKeyboardEvents() {
        KeyboardVisibilityEvent.setEventListener(requireActivity()) { isOpen -> browserHome?.keyboardIsOpened(isOpen) }
    }

    /**
     * The remote config fetch runs asynchronously. Until it succeeds, tutorialClicked uses the
     * default guideUrl.
     */
    private fun getGuideUrl() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build()
        mFirebaseRemoteConfig.setConfigSettings(configSettings)
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults)

        mFirebaseRemoteConfig.fetch()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        guideUrl = mFirebaseRemoteConfig.getString("tutorial_url")
                    }
                }
    }

    /**
     * Configures the visible WebView, installs its clients and then chooses the first content.
     * Without saved state it shows the shared URL or the home panel. With saved state it restores
     * it and then loads the shared URL or re-runs handleNewUrl on the restored address, so media
     * detection starts again.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = true
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
        }
        handleUrl()
        handleLoading()
        handleDownloading()

        when {
            bundle == null -> {
                sharedUrl?.let {
                    loadPage(it)
                    sharedUrl = null
                } ?: showHome()

            }
            else -> {
                webView.restoreState(bundle!!)
                sharedUrl?.let {
                    loadPage(it)
                    sharedUrl = null
                } ?: handleNewUrl(webView.url)
            }
        }
    }

    /**
     * The empty listener on guideBg consumes taps, so content under the dimmed guide cannot be
     * touched. The close button ends the button guide first if it is showing, and otherwise the
     * downloaded-files guide.
     */
    private fun clicks() {
        guideBg.setOnClickListener { }
        closeGuide.setOnClickListener {
            if (guideStarted) {
                if (buttonGuideShown) {
                    guideStarted = false
                    hideButtonGuide()
                } else hideDownloadedGuide()
            }
        }

        home.setOnClickListener {
            showHome()
            // Shows the home panel but reloads currentUrl in the hidden browser screen, so the
            // page is ready if the user comes back.
            webView.loadUrl(currentUrl)

            analyticsHelper.sendEvent("browser",
                    "to_main_screen",
                    "true",
                    firebaseKey = "to_main_screen")
        }
        refresh.setOnClickListener {
            loadPage()
        }
        download.setOnClickListener(DownloadClickListener(this))

        // Reacts to a hardware Enter key or the IME Done action. It returns false so the editor's
        // default handling still runs.
        url.setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                url.clearFocus()
                loadPage(v.text.toString())
            }
            false
        }
        downloadSection.setOnClickListener { listener?.showDownloads() }
    }

    /**
     * Returns the "mode" value written by the text watcher when it detects a paste, or an empty
     * string when nothing has been stored.
     */
    private fun getInsertMode(): String = sharedPreferences.getString("mode", "") ?: ""

    /**
     * Hides the download strip and browser screen, refreshes the history list and clears the
     * address field.
     */
    private fun showHome() {
        downloadSection?.visibility = View.GONE
        fillBrowserHistory()
        browserHome?.apply { visibility = View.VISIBLE }
        browserScreen?.apply { visibility = View.GONE }
        url?.apply { setText("") }
    }

    fun loadPage(url: String? = null, sendEvent: Boolean = true) {
        url?.apply {
            if (sendEvent) {
                isQuery = false
                val key = getUrlKey()
                analyticsHelper.sendEvent("main_screen", "link_insert", key)
            }
            browserScreen?.apply { visibility = View.VISIBLE }
            browserHome?.apply { visibility = View.GONE }
            var mainUrl = ""
            if (!this.contains("http")) {
                if (Patterns.WEB_URL.matcher(this).matches()) {
                    mainUrl = "http://$url"
                } else {
                    //Грузим поиск гугла
                    mainUrl = "https://www.google.com//search?q=${URLEncoder.encode(url, "UTF-8")}"
                }
            } else mainUrl = getUrl(url)
            // Entering the address already loaded returns before handleNewUrl, so it neither
            // reloads the page nor starts another API lookup.
            if (currentUrl == mainUrl) return
            else currentUrl = mainUrl
        }
        handleNewUrl(currentUrl)
        webView?.run { loadUrl(currentUrl) }
        isUrlProcessing = true
    }

    private fun getUrl(url: String): String {
        val m = urlPattern.matcher(url)
        if(m.find()) {
            return url.substring(m.start(), m.end())
        }
        return url
    }

    /**
     * Both shouldOverrideUrlLoading overloads only record the new address and return false, so the
     * WebView still loads it itself. onLoadResource catches changes of view.url that arrive
     * without either override.
     */
    private fun handleUrl() {
        webView.webViewClient = object : WebViewClient() {

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handleNewUrl(url)
                return false
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                handleNewUrl(request.url.toString())
                return false
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                view?.run {
                    if (this.url != null) {
                        if (currentUrl == this.url) return
                        else handleNewUrl(this.url)
                    }
                }
                super.onLoadResource(view, url)
            }

            // On API 23 and above, only main-frame errors other than "net::ERR_FAILED" send the
            // user home. A null request also counts as main frame here.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if(Build.VERSION.SDK_INT >= 23){
                    if(error != null && error.description != "net::ERR_FAILED" && request?.isForMainFrame != false) showHome()
                } else showHome()
            }
        }
        isUrlProcessing = true
        lastProcessingUrl = url.text.toString()
    }

    /**
     * Ignores null. updatePage runs before currentUrl changes, so the old request is cancelled and
     * the button hidden before the new lookup starts. The address field then shows the new
     * address.
     */
    private fun handleNewUrl(newUrl: String?) {
        newUrl ?: return
        isGuideUrl = false
        updatePage()
        currentUrl = newUrl
        getRestResponse(currentUrl)
        url?.run {
            setText(currentUrl)
        }
        isUrlProcessing = true
        lastProcessingUrl = url?.text.toString()
    }

    /**
     * Deleting before re-inserting moves a revisited URL to the newest position with its latest
     * title instead of leaving a duplicate. The DAO calls run on the calling thread.
     */
    private fun saveInBrowserHistory(newUrl: String, newTitle: String?) {
        val dao = appDatabase.browserHistoryDao()
        val bhModel = dao.getByUrl(newUrl)
        if (bhModel == null) {
            dao.insert(BrowserHistoryModel(newTitle, newUrl))
        } else {
            dao.delete(bhModel)
            dao.insert(BrowserHistoryModel(newTitle, newUrl))
        }
    }

    /**
     * Called at every navigation, so a download button never stays enabled for a page it was not
     * computed for. Cancelling a null call is skipped.
     */
    private fun updatePage() {
        call?.cancel()
        setDownloadButtonDisabled()
    }

    /**
     * Returns true only when the host should handle Back itself. An open guide is closed first and
     * consumes the press. Otherwise WebView history is tried, then the home panel. With a single
     * history entry or the search home page, the address field is cleared and no lookup is made.
     */
    fun canGoBack(): Boolean {
        if (buttonGuideShown) {
            isGuideUrl = true
            guideStarted = false
            hideButtonGuide()
            return false
        }
        if (downloadedGuideShown) {
            guideStarted = false
            hideDownloadedGuide()
            return false
        }
        updatePage()
        return when {
            webView != null && webView.canGoBack() -> {
                webView.goBack()
                currentUrl = webView.copyBackForwardList()?.currentItem?.url ?: ""
                if (webView.copyBackForwardList()?.size == 1 || currentUrl == "https://www.google.com/") {
                    url.setText("")
                } else {
                    getRestResponse(currentUrl)
                    url.setText(currentUrl)
                }
                false
            }
            // When a page is showing but there is no history to go back to, the home panel is
            // shown and false keeps the host from acting.
            browserHome.visibility == View.GONE -> showHome().let { false }
            else -> true
        }
    }

    fun downloadStarted() {
        browserHome.setHasDownloads(true)
    }

    private fun fileIsDownloaded() {
        createSnackBar(getString(R.string.already_uploaded_this_video), Snackbar.LENGTH_SHORT).show()
    }

    private fun checkingSiteForVideos() {
        createSnackBar(getString(R.string.checking_site_for_videos), Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Created during construction, so it posts to the thread that created the fragment.
     */
    private val handler = Handler()

    /**
     * Removing pending callbacks first stops an earlier timer from cutting this notice short.
     * DownloadEndedRunnable runs after 2000 ms. A running tutorial moves on to the
     * downloaded-files step.
     */
    internal fun downloadEnded(name: String, hasOtherDownloads: Boolean) {
        handler.removeCallbacksAndMessages(null)
        browserHome.setHasDownloads(hasOtherDownloads)
        snakeBar.visibility = View.VISIBLE
        snakeBarText.text = getString(R.string.downloaded_name, name)
        viewDownload.setOnClickListener {
            listener?.showDownloadedFolder()
            snakeBar.visibility = View.GONE
        }
        handler.postDelayed(DownloadEndedRunnable(this), 2000)
        if (guideStarted) showDownloadedGuide()
    }

    /**
     * Raises the snackbar by the bottom_sheet_height dimension. This assumes the snackbar view has
     * FrameLayout layout parameters.
     */
    private fun createSnackBar(text: String, length: Int): Snackbar {
        val snackBar = Snackbar.make(webView, text, length)
        val params = snackBar.view.layoutParams as FrameLayout.LayoutParams
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, resources.getDimensionPixelOffset(R.dimen.bottom_sheet_height))
        snackBar.view.layoutParams = params
        return snackBar
    }

    /**
     * Keeps the address field filled during loading and records history when progress reaches 100.
     * A page is saved only when a completion event repeats the previous one's title and URL. For
     * example, the first 100% for page A only stores A, and a second 100% for A saves it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun handleLoading() {
        webView.webChromeClient = object : WebChromeClient() {

            // Falls back to App.bitmap when the framework gives no default poster.
            override fun getDefaultVideoPoster(): Bitmap? {
                return super.getDefaultVideoPoster() ?: App.bitmap
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                if (url?.text.toString().isEmpty()) {
                    currentUrl = webView.url ?: ""
                    url.setText(currentUrl)
                }
                progressBar?.run {
                    if (visibility == View.GONE) visibility = View.VISIBLE
                    setProgress(progress)

                    if (progress == 100) {
                        visibility = View.GONE
                        if (previousHistoryTitle == pageTitle && previousHistoryUrl == currentUrl) {
                            saveInBrowserHistory(currentUrl, pageTitle)
                        }
                        previousHistoryTitle = pageTitle
                        previousHistoryUrl = currentUrl
                    }
                }
            }


            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                pageTitle = title
            }
        }
    }

    /**
     * File downloads that the page itself starts go straight to the system DownloadManager in the
     * public Downloads folder, bypassing the media lookup. The name is guessed from the URL, the
     * Content-Disposition header and the MIME type, so ".../file.pdf" with no header becomes
     * "file.pdf". Nothing is enqueued if the fragment has no context.
     */
    private fun handleDownloading() {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)

            DownloadManager.Request(Uri.parse(url)).apply {
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setMimeType(mimetype)

                val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                downloadManager?.enqueue(this)
            }
        }
    }

    /**
     * Also advances a running tutorial to the button step, pulses the button and shows the
     * one-time tooltip.
     */
    internal fun setDownloadButtonEnabled() {
        if (guideStarted) showButtonGuide()
        downloadEnabled = true
        download?.visibility = View.VISIBLE
        pulseDownloadButton()
        showDownloadTooltip()
    }

    /**
     * Shows the tooltip only the first time, because "download_tooltip" stays true afterwards.
     */
    private fun showDownloadTooltip() {
        if (!sharedPreferences.getBoolean("download_tooltip", false)) {
            buttonGuide?.visibility = View.VISIBLE
            sharedPreferences.edit().putBoolean("download_tooltip", true).apply()
        }
    }

    /**
     * Does nothing while the button guide is showing, so the button the guide points at stays
     * visible through navigations.
     */
    internal fun setDownloadButtonDisabled() {
        if (buttonGuideShown) return

        downloadEnabled = false
        buttonGuide?.visibility = View.GONE
        download?.visibility = View.GONE
    }

    /**
     * buttonGuideShown is set at once, which makes canGoBack and setDownloadButtonDisabled behave
     * as guided. The guide bubble appears only when the 1000 ms fade-in ends.
     */
    private fun showButtonGuide() {
        buttonGuideShown = true
        showGuideBg(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                buttonGuide.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
        listener?.showGuideBg()
    }

    /**
     * Fades the dim background in over 1000 ms. The caller's listener decides what happens when
     * the fade ends.
     */
    private fun showGuideBg(listener: Animation.AnimationListener) {
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = 1000
        anim.setAnimationListener(listener)
        guideBg.startAnimation(anim)
        guideBg.visibility = View.VISIBLE
    }

    internal fun hideButtonGuide() {
        buttonGuideShown = false
        val animationListener: Animation.AnimationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                guideBg.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        }
        buttonGuide.visibility = View.GONE
        hideGuideBg(animationListener)
        listener?.hideGuideBg()
    }

    /**
     * Leaves the background visible during the 1000 ms fade-out. The caller's listener hides it at
     * the end, otherwise it would vanish before the animation ran.
     */
    private fun hideGuideBg(listener: Animation.AnimationListener) {
        val anim = AlphaAnimation(1f, 0f)
        anim.duration = 1000
        anim.setAnimationListener(listener)
        guideBg.startAnimation(anim)
        guideBg.visibility = View.VISIBLE
    }

    /**
     * Stores true under the key "shared_prefs_events" in the file of the same name and asks the
     * host to show its part of the guide.
     */
    private fun showDownloadedGuide() {
        val animationListener: Animation.AnimationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {

            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        }
        showGuideBg(animationListener)
        downloadedGuideShown = true
        sharedPreferences.edit().putBoolean("shared_prefs_events", true).apply()
        listener?.showGuideDownloaded()
    }

    /**
     * Clears both guide flags before the fade, so onPause, canGoBack and closeGuide see the guide
     * as closed at once.
     */
    private fun hideDownloadedGuide() {
        val animationListener: Animation.AnimationListener = object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                guideBg.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        }
        downloadedGuideShown = false
        guideStarted = false
        downloadedGuide.visibility = View.GONE
        hideGuideBg(animationListener)
        listener?.hideGuideDownloaded()
    }

    /**
     * One pulse repeat at 500 ms per cycle.
     */
    private fun pulseDownloadButton() {
        download?.run {
            with(YoYo.with(Techniques.Pulse)) {
                duration(500).repeat(1).playOn(this@run)

            }
        }
    }

    private val String.host: String?
        get() = if (Patterns.WEB_URL.matcher(this).matches()) {
            when {


                this.contains("://") -> {
                    val parts = this.split("//")
                    if (parts.isNotEmpty() && parts.size > 1) {
                        parts[1].host
                    } else null
                }

                this.contains("/") -> this.split("/")[0]

                else -> this
            }

        } else null

    private var mHtmlResponse: String? = null
    var mServer: Server? = null

    var hideBookmarks = true
    private fun getRestResponse(sfUrl: String) {
        if (guideStarted) return
        mServer?.setMobileScriptResult(false)
        val retrofit = if (sfUrl.contains("facebook")) {

            Retrofit.Builder()
                    .baseUrl(System.getProperty("app.downloaderApiUrl", "https://downloader-api.example/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()

        } else {

            Retrofit.Builder()
                    .baseUrl(System.getProperty("app.downloaderApiUrl", "https://downloader-api.example/"))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()

        }

        val mSfUrl = sfUrl.replaceFirst("m.vk", "vk")

        val htmlService = retrofit.create(HTMLService::class.java)
        call = htmlService.getHtml(checkUrlPrefix(mSfUrl), "", 1, "en", "savefrom-android")
        // A successful reply is logged through the host and ignored once the fragment has no
        // activity. A reply carrying the unsupported-site text shows a toast and stops. Otherwise
        // the reply goes to the server and the hidden WebView loads the script page served on port
        // 8080.
        call!!.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                listener?.writeLogs(response.body())
                if (activity != null) {
                    mHtmlResponse = response.body()
                    mHtmlResponse?.let {
                        if (it.contains("VideoDownloaderPro does not support downloading from this website")) {
                            Toast.makeText(requireActivity(), resources.getString(R.string.savefrom_does_not_support), Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    mServer?.setSfResponse(response.body())
                    mServer?.setInterface(this@BrowserFragment)
                    requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading).loadUrl("http://localhost:8080/android_asset/mobile_script.html")
                }
            }

            // Failures, including cancellations from updatePage, are dropped, which leaves the
            // button disabled.
            override fun onFailure(call: Call<String>, t: Throwable) {
                print("")
            }
        })
    }

    private fun errorEvent() {
        isUrlProcessing = false
    }

    private fun checkUrlPrefix(url: String): String {
        var newUrl = url
        if (url.length > 7) {
            val firstSubString = url.substring(0, 7)
            if (firstSubString != "http://") {
                val secondSubString = url.substring(0, 8)
                if (secondSubString != "https://") {
                    newUrl = "http://$url"
                }
            }
        } else {
            newUrl = "http://$url"
        }
        return newUrl
    }


    /**
     * The hidden WebView runs the script page. Its "android" bridge exposes getInfo to that
     * script, and remote debugging is turned on only when the app is built debuggable.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebViewForDownloading() {
        webViewForDownloading.settings.javaScriptEnabled = true

        //For Debugging Tool, in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        webViewForDownloading.addJavascriptInterface(JSInterface(), "android")
        webViewForDownloading.webChromeClient = WebChromeClient()
        webViewForDownloading.webViewClient = WebViewClient()
        webViewForDownloading.visibility = View.GONE

    }

    /**
     * Called by the server when the script finds no link. The work is posted to the UI thread
     * because it touches views.
     */
    override fun getMobileScriptResult() {
        activity?.runOnUiThread {
            errorEvent()
            setDownloadButtonDisabled()
            val errorString = getString(R.string.download_link_not_found)
            sendErrorEvent(errorString)
        }
    }

    override fun rateUs() {
        listener?.dislikeIsClicked()
    }

    /**
     * A key means an icon was tapped and is mapped to its analytics event, with an unknown key
     * giving an empty event. Without a key, typed text counts as a link or a query and sets
     * isQuery. loadPage then runs with sendEvent false, so the insert event is not sent twice.
     */
    override fun urlClicked(url: String, key: String?) {
        if (key != null) {
            val event = when (key) {
                "facebook" -> "main_screen_icons_fb"
                "vkontakte" -> "main_screen_icons_vk"
                "youtube" -> "main_screen_icons_yt"
                "instagram" -> "main_screen_icons_ig"
                "vimeo" -> "main_screen_icons_vimeo"
                else -> ""
            }
            analyticsHelper.sendEvent("main_screen", "click_icons", key, firebaseKey = event)
        } else {
            if (url.isUrl()) {
                isQuery = false
                val urlKey = url.getUrlKey()
                analyticsHelper.sendEvent("main_screen", "link_insert", urlKey)
            } else {
                isQuery = true
                val urlKey = url.getUrlKey()
                analyticsHelper.sendEvent("main_screen", "query_insert", urlKey)
            }
        }
        loadPage(url, false)
    }

    /**
     * Without write permission it only asks for it and returns, so no flags or events are written.
     * Otherwise it starts the guide and loads guideUrl. TutorialClickedRunnable runs 2000 ms
     * later.
     */
    override fun tutorialClicked() {
        if (!App.isWritePermissionGranted) {
            listener?.getWritePermission()
            return
        } else {
            guideStarted = true
            loadPage(guideUrl)
        }

        sharedPreferences.edit().putBoolean("is_tutorial_guide", true).apply()
        sharedPreferences.edit().putBoolean("show_home", true).apply()

        analyticsHelper.sendEvent("demo",
                "open")

        Handler().postDelayed(TutorialClickedRunnable(this), 2000)
    }

    /**
     * Passes -1 when the user has never chosen a quality.
     */
    override fun qualityClicked() {
        val qualityDialogFragment = QualityDialogFragment.newInstance(
                sharedPreferences.getInt("shared_prefs_quality", -1)).apply {
            listener = this@BrowserFragment
        }

        qualityDialogFragment.show(childFragmentManager, "QualityDialogFragment")
    }

    /**
     * Analytics compare against the MAX_QUALITY ordinal, while the second event compares the raw
     * value with 0. The stored value is what onJSONParseFinished reads.
     */
    override fun qualitySelected(quality: Int) {
        analyticsHelper.sendEvent("main_screen", "settings_apply",
                if (quality == Quality.MAX_QUALITY.ordinal) "max_quality" else "max_speed",
                firebaseKey = if (quality == Quality.MAX_QUALITY.ordinal) "settings_max_quality" else "settings_max_speed")

        sharedPreferences.edit().putInt("shared_prefs_quality", quality).apply()
        if (quality == 0) {
            sendQualityToAnalytic("prefer_quality")
        } else sendQualityToAnalytic("prefer_speed")
    }

    private fun sendQualityToAnalytic(quality: String) {
        listener?.sendEvent("browser", "",
                quality, "browser", quality, "", "0", "")
    }

    override fun showDownloads() {
        showDownloads.onNext(Unit)
        analyticsHelper.sendEvent("main_screen", "downloads_in_process",
                firebaseKey = "to_processed_link")
    }

    /**
     * Debounces taps by 300 ms. For example, three taps 100 ms apart produce one host call 300 ms
     * after the last tap, delivered on the main thread.
     */
    private fun bindDownloads() {
        disposable = CompositeDisposable()
        showDownloads
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { listener?.showDownloads() }
                .addTo(disposable)
    }

    /**
     * Adds a scheme when needed, then returns the host. For example, "m.example.org/path" gives
     * "m.example.org". Text that URL cannot parse is returned unchanged.
     */
    fun getUrlHost(url: String): String {
        var urlHost: String
        try {
            val theUrl = URL(checkUrlPrefix(url))
            urlHost = theUrl.host
        } catch (e: MalformedURLException) {
            urlHost = url
            e.printStackTrace()
        }
        return urlHost
    }

    /**
     * Each inner list holds the variants of one item. Variants are sorted by nearestQuality with
     * "p" removed, so "720p" sorts as 720. MAX_QUALITY takes the last variant with audio and a
     * known size, and any other setting takes the first such variant. For example, [360p without
     * audio, 480p, 720p] gives 720p for max quality and 480p otherwise. Each pick falls back to
     * the last or first variant.
     */
    override fun onJSONParseFinished(list: ArrayList<ArrayList<DownloadObject>>?) {

        activity?.runOnUiThread {
            downloadObjectList.clear()
            if (list != null && list.isNotEmpty()) {
                if (list[0].isNotEmpty()) {
                    setDownloadButtonEnabled()
                    setDownloadButtonText(list)
                    // With several items, each item's pick is added to downloadObjectList, and
                    // downloadObject ends up holding the pick for the last item.
                    if (list.size > 1) list.forEach { dOL ->

                        if (dOL.size > 1) {
                            dOL.sortBy { it.nearestQuality.toString().replace("p", "").toInt() }
                        }

                        val chooseQuality = sharedPreferences.getInt("shared_prefs_quality", -1)

                        downloadObject = when (chooseQuality) {
                            Quality.MAX_QUALITY.ordinal -> {
                                dOL.findLast { !it.isNoAudio && it.filesize != 0L } ?: dOL.last()
                            }
                            else -> {
                                dOL.firstOrNull { !it.isNoAudio && it.filesize != 0L }
                                        ?: dOL.first()
                            }
                        }

                        downloadObjectList.add(downloadObject!!)
                    }
                    else {
                        if (list[0].size > 1) {
                            list[0].sortBy { it.nearestQuality.toString().replace("p", "").toInt() }
                        }

                        val chooseQuality = sharedPreferences.getInt("shared_prefs_quality", -1)

                        downloadObject = when (chooseQuality) {
                            Quality.MAX_QUALITY.ordinal -> {
                                list[0].findLast { !it.isNoAudio && it.filesize != 0L } ?: list[0].last()
                            }
                            else -> {
                                list[0].firstOrNull { !it.isNoAudio && it.filesize != 0L } ?: list[0].first()
                            }
                        }
                    }
                    // Hands the chosen variant straight to the host and clears mustDestroy, so the
                    // pause caused by the download does not reload the page. lastDownloadUrl takes
                    // the chosen object's url.
                    if (mustDownload) {
                        mustDownload = false
                        mustDestroy = false
                        downloadObject?.run {
                            listener?.onDownloadClick(this, currentUrl)
                            lastDownloadUrl = url
                        }
                    }
                    analyticsHelper.sendEvent("main_screen",
                            if (isQuery) "vidacha_query" else "vidacha_link",
                            currentUrl.getUrlKey())
                    isUrlProcessing = false
                    return@runOnUiThread
                }
            }
            // A null or empty result, or an empty first item, ends up here and leaves the button
            // hidden.
            errorEvent()
            setDownloadButtonDisabled()
        }
    }


    /**
     * Several items whose first variant has the ".jpg" format are counted as images. Two to four
     * items use one string and more use another, so seven images pass "7". Several non-image items
     * show the playlist label, and a single item shows the plain label.
     */
    private fun setDownloadButtonText(downloadLists: ArrayList<ArrayList<DownloadObject>>) {
        if (downloadLists.size > 1) {
            if (FileManagerItemHelper().getFormat(downloadLists[0][0]) == ".jpg") {
                when (downloadLists.size) {
                    in 2..4 -> {
                        download.text = resources.getString(R.string.download_2_4_files, downloadLists.size.toString())
                    }
                    else -> {
                        download.text = resources.getString(R.string.download_5_and_more_files, downloadLists.size.toString())
                    }
                }
            } else download.text = resources.getString(R.string.download_playlist)
        } else download.text = resources.getString(R.string.download)
    }

    /**
     * Passes a resolved object straight into the host's download queue.
     */
    override fun onGetNormalObject(downloadObject: DownloadObject) {
        listener?.fillDownloadQueue(downloadObject)
    }

    /**
     * The fragment getter gives GetInfoRunnable access to the outer fragment. getInfo is called
     * from the WebView's JavaScript bridge thread, so the data is posted to the UI thread before
     * any view is touched.
     */
    inner class JSInterface {
        val fragment get() = this@BrowserFragment

        @JavascriptInterface
        fun getInfo(data: String) {
            activity?.runOnUiThread(GetInfoRunnable(this, data))
        }
    }

    /**
     * Any change in length other than exactly one character counts as an insertion, for example
     * going from 0 to 25 characters. The "inapp_browser" mode is written at most once per 1000 ms.
     * Calls to setText from handleNewUrl and showHome pass through this watcher too.
     */
    private fun addTextWatcher() {
        url.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                currentUrlLength = s!!.length
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //Условие определение вставки
                if (s != null && !(currentUrlLength - s.length == 1) && !(s.length - currentUrlLength == 1)) {
                    val sharedPrefs = requireActivity().getSharedPreferences("shared_prefs_events", Context.MODE_PRIVATE)
                    if (System.currentTimeMillis() - sharedPrefs.getLong("insert_mode_time_label", 0) > 1000) {
                        val editor = sharedPrefs.edit()
                        editor.putLong("insert_mode_time_label", System.currentTimeMillis())
                        editor.putString("mode", "inapp_browser").apply()
                    }
                }
            }
        })
    }

    override fun onTextPast(text: String?) {

    }

    /**
     * Copies a bundled sample video asset into external storage in 1024-byte chunks. The
     * media-scan broadcast is in the finally block, so it is sent whether or not the copy
     * succeeded.
     */
    internal fun copyToDownloadFolder() {
        val am = activity?.assets
        val path = Environment.getExternalStorageDirectory().toString() + "/DownloadHelper/VDP - Private Office Documents Pro File Manager HD - Sample video to download.mp4"
        var inputStream: InputStream? = null
        var out: FileOutputStream? = null
        try {
            inputStream = am?.open("VDP - Private Office Documents Pro File Manager HD - Sample video to download.mp4")
            out = FileOutputStream(path)
            val bytes = ByteArray(1024)
            var read = inputStream?.read(bytes)
            while (read != -1) {
                read?.let { out.write(bytes, 0, it) }
                read = inputStream?.read(bytes)
            }
            out.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
            out?.close()
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.parse("file://$path")
            activity?.sendBroadcast(intent)
        }
    }

    /**
     * count of 60000 or less is shown as whole seconds, with negatives shown as 0, so 45500 shows
     * "45". Larger values are split into minutes and seconds, so 125000 gives 2 and 5. Size goes
     * from bytes to megabytes with one decimal, so 5767168 shows "5.5 Mb".
     */
    private fun downloadProgress(downloadedObj: DownloadedLiveDataObject) {
        if (downloadSection.visibility == View.GONE) downloadSection.visibility = View.VISIBLE
        downloadName.text = downloadedObj.title
        when (downloadedObj.count) {
            DownloadService.CALCULATING_TIME -> time.text = resources.getString(R.string.calculate_the_time)
            in Long.MIN_VALUE..60000L -> if (downloadedObj.count / 1000 < 0)
                time.text = resources.getString(R.string.time_in_seconds, 0.toString()) else
                time.text = resources.getString(R.string.time_in_seconds, (downloadedObj.count / 1000).toString())
            else -> if (downloadedObj.count > 60001) {
                val min = (downloadedObj.count / 60000).toInt()
                time.text = resources.getString(R.string.time_in_minutes, min.toString(), ((downloadedObj.count - min * 60000) / 1000).toString())
            }
        }

        size.text = ((((downloadedObj.size / 1024.0 / 1024.0) * 10.0).roundToInt() / 10.0).toString() + " Mb")
        downloadProgress.setProgress(downloadedObj.progress)
    }

    /**
     * Back first hides the download tooltip if it is showing.
     */
    override fun onBrowserBackPressed() {
        if (buttonGuide != null && buttonGuide.visibility == View.VISIBLE) buttonGuide?.visibility = View.GONE
    }

    /**
     * A null model loads nothing new, because loadPage(null) just re-processes currentUrl.
     */
    override fun onHistoryClick(browserHistoryModel: BrowserHistoryModel?) {
        loadPage(browserHistoryModel?.url)
        analyticsHelper.sendEvent("main_screen",
                "history_pick",
                firebaseKey = "main_screen_history")
    }

    /**
     * Reads every history row on the calling thread and reverses the order returned by getAll. The
     * list's scroll listeners are cleared before HistoryScrollListener is added, so repeated calls
     * from showHome do not stack listeners.
     */
    override fun fillBrowserHistory() {
        val mRecyclerView: RecyclerView? = requireView().findViewById(R.id.recycler_view_history)
        if(mRecyclerView != null){
            val mLinearLayoutManager = LinearLayoutManager(context)
            mRecyclerView.layoutManager = mLinearLayoutManager
            val browserDAO = App.getInstance().appDatabase.browserHistoryDao()
            val browserHistoryList: ArrayList<BrowserHistoryModel> = ArrayList(browserDAO.getAll())
            if (browserHistoryList.size != 0){
                browserHistoryList.reverse()
                if(browserHistoryList[browserHistoryList.size - 1].name != "" &&
                        browserHistoryList[browserHistoryList.size - 1].url != ""){
                    browserHistoryList.add(BrowserHistoryModel(" \n", "")) // placeholder item after the last history entry
                }
                mRecyclerView.adapter = BrowserHistoryRecyclerAdapter(browserHistoryList, this)
                requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_history).visibility = View.VISIBLE
            }else{
                requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_history).visibility = View.GONE
            }
            mRecyclerView.clearOnScrollListeners()
            mRecyclerView.addOnScrollListener(HistoryScrollListener(this, mLinearLayoutManager))
        }
    }

    /**
     * Reports an unavailable link or query with the error text as a custom parameter. The context
     * check skips analytics once the fragment is detached.
     */
    internal fun sendErrorEvent(error: String) {
        activity?.runOnUiThread {
            if (context != null) analyticsHelper.sendEvent("main_screen", if (isQuery) "query_na" else "link_na",
                    currentUrl.getUrlKey(), customParam = error, customKey = AnalyticsConstants.ERROR_TYPE)
        }
    }

    override fun sendEvent(event: String, value: String, parameter: String, category: String, action: String, label: String, dimen: String, dimenValue: String) {
        listener?.sendEvent(event, value, parameter, category, action, label, dimen, dimenValue)
    }

    override fun onShowBrowserHome() {
        listener?.showDownloads()
    }

    /**
     * Contract the host activity must implement. onAttach enforces it, and navigation, downloads,
     * guides, analytics and WebView state saving are all delegated through it.
     */
    interface BrowserFragmentListener {
        val position: Int
        fun changeBadgesCount()
        fun showDownloads()
        fun showDownloadedFolder()
        fun writeLogs(logs: String?)
        fun getWritePermission()
        fun fillDownloadQueue(downloadObject: DownloadObject?)
        fun dislikeIsClicked()
        fun sendEvent(event: String?, value: String?, parameter: String?, category: String?, action: String?, label: String?, dimen: String?, dimenValue: String?)
        fun onDownloadClick(downloadObject: DownloadObject?, host: String?)
        fun saveWebViewBundle(bundle: Bundle?)
        fun showGuideBg()
        fun showGuideDownloaded()
        fun hideGuideBg()
        fun hideGuideDownloaded()
        fun sendEventToFbWith2Parameters(value: String?, parameter: String?, value1: String?, parameter1: String?, category: String?, action: String?, label: String?, dimen: String?, dimenValue: String?)
    }
}
