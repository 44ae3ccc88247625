/*
 * Runs the main screen of a Shadowsocks-based VPN client. It binds to the background service
 * through a ShadowsocksConnection, and every service state it reports goes through changeState,
 * which redraws the connect image, status text, server rows and stats bar, then records the state.
 * Taps on the connect image, the change-server row and the country picker choose a random stored
 * profile, filtered by the country text in ulke when ulkesec is 1, then start, stop or reload the
 * service through Core. Banner and interstitial ads, a Play in-app review prompt, a public-IP
 * lookup over Volley and Firebase analytics follow the same lifecycle. onCreate must run before
 * anything else, because many views and the analytics handle are lateinit and first assigned
 * there.
 */
package com.evmevia.qatar.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.preference.PreferenceDataStore
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.StartService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.hbb20.CountryCodePicker
import com.evmevia.qatar.vpn.widget.ListHolderListener
import com.evmevia.qatar.vpn.widget.ServiceButton
import com.evmevia.qatar.vpn.widget.StatsBar

/**
 * Acts as the service connection callback, the preference store listener and the country picker
 * listener, so all three kinds of event end up changing the same fields.
 */
@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener,
    CountryCodePicker.OnCountryChangeListener {
    /**
     * A case-insensitive substring matched against profile names when ulkesec is 1. It resets to
     * "US" when the server row is tapped and is overwritten by the picker's code.
     */
    private var ulke = "US"
    /**
     * 0 lets any stored profile be chosen, and 1 restricts the choice to profiles whose name
     * contains ulke.
     */
    private var ulkesec = 0
    private var countryCode: String? = null
    /**
     * Set to 1 on Connected and cleared on Stopped, so a stop shows an interstitial only when it
     * ends a session that actually connected.
     */
    private var baglimi = 0
    private lateinit var server_ip: TextView
    private lateinit var select_server: TextView
    /**
     * Built on first use, with the toolbar colour taken from the light or dark primary colour to
     * match the system scheme.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.light_color_primary))
                    .build())
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.dark_color_primary))
                    .build())
        }.build()
    }

    /**
     * Re-resolves its views on every call because onCreate calls it before some of these fields
     * are otherwise assigned. Branches run by comparing the enum constant's name.
     */
    private fun changeState(
        state: BaseService.State,
        msg: String? = null,
        animate: Boolean = false,
    ) {
        server_ip = findViewById(R.id.server_ip)
        // Passes both the new state and the still-unchanged previous state, so this call must stay
        // before this.state is overwritten below.
        fab.changeState(state, this.state, animate)
        stats.changeState(state)
        baglan = findViewById(R.id.img_connect)
        change_server = findViewById(R.id.change_server)
        now_connect_server_text = findViewById(R.id.now_connect_server_text)
        now_connect_server = findViewById(R.id.now_connect_server)
        update_ip_ui = findViewById(R.id.update_ip_ui)

        if (state.toString() == "Idle") {
            baglan.setImageResource(R.drawable.ic_off)
            update_ip_ui.text = getString(R.string.update_ip)

            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
        }
        if (state.toString() == "Connecting") {
            update_ip_ui.text = getString(R.string.connecting)
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
        }
        // Logs the host and the profile name with hyphens removed, so a name like "US-1" is logged
        // as "US1". It then marks the session as connected and tries to show an interstitial.
        if (state.toString() == "Connected") {
            val localProfile = ProfileManager.getProfile(DataStore.profileId)
            if (localProfile != null) {
                getip()
                now_connect_server_text.text = localProfile.formattedName
                val vServerName: String = localProfile.formattedName.replace("-","")
                val params = ParametersBuilder()
                params.param("v_server_ip", localProfile.host)
                params.param("v_profile_name", vServerName)
                firebaseAnalytics.logEvent("v_Connectedtwo", params.bundle)
            }
            now_connect_server.visibility = View.VISIBLE

            baglan.setImageResource(R.drawable.ic_on)
            update_ip_ui.text = getString(R.string.connected)
            change_server.visibility = View.VISIBLE
            baglimi = 1
            showInterstitial()
            update_ip_ui.setTextColor(Color.parseColor("#01ff5a"))
        }
        // Refreshes the IP text. The interstitial shows only on Connected followed by Stopped,
        // while a Stopped that arrives with baglimi at 0 shows none.
        if (state.toString() == "Stopped") {
            getip()
            baglan.setImageResource(R.drawable.ic_off)
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
            update_ip_ui.text = getString(R.string.update_ip)
            if(baglimi == 1){
                showInterstitial()
            }
            baglimi = 0
            update_ip_ui.setTextColor(Color.parseColor("#ffffff"))
        }
        // A non-null message from the service is shown as an error snackbar after the views are
        // updated.
        if (msg != null) snackbar(getString(R.string.vpn_error, msg)).show()
        this.state = state
        stateListener?.invoke(state)
    }

    lateinit var mAdView: AdView;

    /**
     * Anchored to the service button so the snackbar appears above it instead of covering it.
     */
    fun snackbar(text: CharSequence = "") = Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).apply {
        anchorView = fab
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
    }

    /**
     * Only updates for profile id 0 reach the stats bar, and updates for any other id are dropped.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        if (profileId == 0L) this.stats.updateTraffic(stats.txRate, stats.rxRate, stats.txTotal, stats.rxTotal)
    }

    /**
     * While the service can be stopped this stops it. Otherwise it launches the StartService
     * contract, whose result is handled by the connect launcher.
     */
    private fun toggle() {
        if (state.canStop) Core.stopService() else connect.launch(null)
    }

    /**
     * The service reports its state as an index into BaseService.State. If the remote call fails,
     * the screen falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)

    /**
     * Rebinds after the service process dies so that callbacks resume.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lifts every StrictMode thread-policy check for this thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_main)
        Firebase.messaging.isAutoInitEnabled = true
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = Firebase.analytics
        mAdView = findViewById(R.id.adView);
        val adRequest = AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Preloads an interstitial so that a later connection change has one ready to show.
        loadAd()
        // The response arrives later on the main thread, by which time changeState near the end of
        // onCreate has bound server_ip.
        getip()

        oyver = findViewById(R.id.oyver)
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        // The review button stays hidden until reviewInfo is obtained, so its click handler only
        // runs once that lateinit value has been set.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                reviewInfo = task.result
                oyver.visibility = View.VISIBLE
            } else {
                // There was some problem, continue regardless of the result.
                Core.analytics.logEvent("v_review_failed", Bundle())
            }
        }
        oyver.setOnClickListener() {
            val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
            flow.addOnCompleteListener { _ ->
                Core.analytics.logEvent("v_review_click_success", Bundle())
            }
        }
        snackbar = findViewById<CoordinatorLayout>(R.id.snackbar).apply { ViewCompat.setOnApplyWindowInsetsListener(this, ListHolderListener) }
        stats = findViewById(R.id.stats)
        // The connection test runs only while Connected, and taps in any other state do nothing.
        stats.setOnClickListener {
            if (state == BaseService.State.Connected) stats.testConnection()
        }
        // Country Picker
        ccp = findViewById(R.id.country_code_picker)
        ccp!!.setOnCountryChangeListener(this)
        // Limits the picker's country list to the value stored under "country" in the
        // package-named preferences.
        getAktifUlke()

        fab = findViewById(R.id.fab)
        fab.setOnClickListener { toggle() }
        // The bottom margin equals the navigation bar inset plus the standard button margin, for
        // example 48 px plus 16 px giving 64 px, so the button clears the system bar.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { view, insets ->
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin =
                        insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + resources.getDimensionPixelOffset(
                                R.dimen.mtrl_bottomappbar_fab_bottom_margin)
            }
            insets
        }
        baglan_layout = findViewById(R.id.baglan_layout)
        // Switches to country mode with "US" preselected, reveals the picker and disables the row
        // so that a second tap does nothing.
        baglan_layout.setOnClickListener {
            select_server = findViewById(R.id.select_server)
            ulke = "US"
            ulkesec = 1
            select_server.visibility = View.GONE
            baglan_layout.isClickable = false
            ccp!!.visibility = View.VISIBLE
        }
        change_server = findViewById(R.id.change_server)
        // Shuffles the profiles and takes the first one that qualifies. In country mode it
        // switches to the first profile whose name contains ulke and reloads the service, so with
        // no match nothing changes. In any mode it takes the first shuffled profile.
        change_server.setOnClickListener{
            val profileList = ProfileManager.getAllMyProfiles()
            if (profileList != null) {
                for (profile in profileList.shuffled()) {
                    if(ulkesec == 1){
                        if (profile.formattedName.contains(ulke, true)) {
                            if(profile.id != DataStore.profileId){
                                Core.switchProfile(profile.id, state.canStop)
                            }
                            Core.reloadService()
                            break;
                        }
                    } else {
                        if(profile.id != DataStore.profileId){
                            Core.switchProfile(profile.id, state.canStop)
                        }
                        Core.switchProfile(profile.id, state.canStop)
                        Core.reloadService()
                        break;
                    }
                }
            }
        }
        baglan = findViewById(R.id.img_connect)
        // A profile is preselected only when the service cannot be stopped, meaning it is about to
        // start. If it is running, toggle just stops it. In country mode with no matching name,
        // the current profile is kept and started.
        baglan.setOnClickListener{
            Core.analytics.logEvent("v_ClickImgConnect", Bundle())
            // Chose Auto
            if(!state.canStop) {
                val profileList = ProfileManager.getAllMyProfiles()
                if(ulkesec == 0){
                    if (profileList != null) {
                        for (profile in profileList.shuffled()) {
                            Core.switchProfile(profile.id, state.canStop)
                            break
                        }
                    }
                } else {
                    val countryProfileList = ProfileManager.getAllMyProfiles()
                    if (countryProfileList != null) {
                        for (profile in countryProfileList.shuffled()) {
                            if (profile.formattedName.contains(ulke, true)) {
                                if(profile.id != DataStore.profileId){
                                    Core.switchProfile(profile.id, state.canStop)
                                }
                                break;
                            }
                        }
                    }
                }
            }
            toggle()
        }

        // Resets the UI to Idle before binding. The real state then arrives through
        // onServiceConnected.
        changeState(BaseService.State.Idle) // reset everything to init state
        connection.connect(this, this)
        // Listens for serviceMode changes and is unregistered in onDestroy.
        DataStore.publicStore.registerChangeListener(this)
        waittext = findViewById(R.id.checkserver)
        // After 1.5 s, if still not connected, each profile is probed on its own thread. The check
        // text is then hidden 3.5 s later, which is 5 s after start. If already connected, it is
        // hidden at once.
        Handler(Looper.getMainLooper()).postDelayed({
            if (state != BaseService.State.Connected) {
                val allProfiles = ProfileManager.getAllProfiles()
                if (allProfiles != null) {
                    for (profile in allProfiles) {
                        pingServer(profile.formattedName, profile.host, profile.remotePort)
                    }
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    waittext.text = "OK"
                    waittext.setTextColor(Color.parseColor("#FFFFFF"))
                    waittext.visibility = View.GONE
                }, 3500)
            } else {
                waittext.visibility = View.GONE
            }
        }, 1500)
    }

    /**
     * Starts a new thread on every call, so probing N profiles starts N threads running
     * Core.tcpingg in parallel.
     */
    fun pingServer(
        name: String,
        host: String,
        port: Int,
    ) {
        Thread { Core.tcpingg(name, host, port) }.start()
    }

    /**
     * Created on the first getip call and stopped in onDestroy.
     */
    private val queue by lazy { Volley.newRequestQueue(this) }

    private fun getip() {
        // Every call shares the activity's request queue, stopped in onDestroy. Both a null body
        // and a request error show the default text.
        val stringRequest = StringRequest(Request.Method.GET, getString(R.string.requestIP), { response ->
            if (response != null) {
                server_ip.text = response
            } else {
                server_ip.setText(R.string.default_server_ip_text)
            }

        }, { server_ip.setText(R.string.default_server_ip_text) })
        queue.add(stringRequest)
    }

    /**
     * Stores the picked code in ulke and switches to a random profile whose name contains it. Then
     * it reloads a running service or starts a stopped one. If no name matches, the current
     * profile is started or reloaded unchanged.
     */
    override fun onCountrySelected() {
        countryCode = ccp!!.selectedCountryNameCode
        ulkesec = 1
        ulke = countryCode.toString()
        // Switch Profile
        val profileList = ProfileManager.getAllMyProfiles()
        if (profileList != null) {
            for (profile in profileList.shuffled()) {
                if (profile.formattedName.contains(ulke, true)) {
                    if(profile.id != DataStore.profileId){
                        Core.switchProfile(profile.id, state.canStop)
                    }
                    break;
                }
            }
            // Last Switch Profile
            if (state.canStop) Core.reloadService() else toggle()
        }
    }

    /**
     * Sets a 500 ms traffic-update interval while the activity is visible, and onStop sets it back
     * to 0.
     */
    override fun onStart() {
        super.onStart()
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    /**
     * Reverses what onCreate set up: the preference listener, the service binding, the banner and
     * the request queue.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        mAdView.destroy()
        queue.stop()
    }

    /**
     * Only serviceMode changes trigger a rebind, and every other key is ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    private lateinit var baglan_layout: LinearLayout
    private lateinit var baglan: ImageView
    private lateinit var fab: ServiceButton
    private lateinit var stats: StatsBar
    lateinit var snackbar: CoordinatorLayout
        private set
    private var ccp: CountryCodePicker? = null
    private lateinit var now_connect_server: LinearLayout
    private lateinit var now_connect_server_text: TextView
    private lateinit var oyver: LinearLayout
    private lateinit var waittext: TextView
    private lateinit var update_ip_ui: TextView
    private lateinit var change_server: LinearLayout

    /**
     * Readable from outside but written only by changeState, so toggle and the click handlers
     * always see the last state that was drawn.
     */
    var state = BaseService.State.Idle
        private set
    private val connection = ShadowsocksConnection(true)


    /**
     * Non-null only between a successful load and the ad being shown, dismissed or failing to
     * show.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Stops showInterstitial from starting a second load while one is already in flight.
     */
    private var mAdIsLoading: Boolean = false

    private lateinit var reviewInfo: ReviewInfo
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Registered as a property initializer, before the activity is created, as
     * registerForActivityResult requires. A true result shows the permission-denied message.
     */
    private val connect = registerForActivityResult(StartService()) {
        if (it) snackbar().setText(R.string.vpn_permission_denied).show()
    }

    /**
     * The banner is paused and resumed along with the activity.
     */
    override fun onPause() {
        super.onPause()
        mAdView.pause()
    }

    override fun onResume() {
        super.onResume()
        mAdView.resume()
    }

    fun getAktifUlke() {
        getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE).also { pref ->
            ccp!!.setCustomMasterCountries(pref.getString("country", ""))
        }
    }

    /**
     * Both callbacks clear the loading flag. A failed load leaves the ad null, so the next
     * showInterstitial call starts a new load.
     */
    fun loadAd() {
        mAdIsLoading = true
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mAdIsLoading = false
                // Handle the error
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mAdIsLoading = false
                mInterstitialAd = interstitialAd
            }
        })
    }

    /**
     * After dismissal the reference is cleared and a new ad is loaded at once. After a failed show
     * it is only cleared, so the next call, finding no ad and no load running, loads one.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready. Otherwise start loading one.
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    mInterstitialAd = null
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.

                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {

                }
            }
            mInterstitialAd?.show(this)
        } else if(!mAdIsLoading){
            loadAd()
        }
    }

    /**
     * changeState calls this listener after every state change, and nothing happens while it is
     * null.
     */
    companion object {
        private var stateListener: ((BaseService.State) -> Unit)? = null
    }
}
