/*
 * Runs MainActivity under Robolectric against in-memory service, profile and analytics doubles and
 * checks what the screen shows. Tests import servers through VpnEncrypt.aesData, build the
 * activity with start, drive it with click and drain the main looper with idle, so that state
 * changes posted by the service double are applied before each assertion. reset before each test
 * and stop after it keep one test's profiles, selection and service state out of the next.
 */
package com.evmevia.qatar.vpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.hbb20.CountryCodePicker
import com.sun.net.httpserver.HttpServer
import encrypt.VpnEncrypt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /**
     * Joins the lines with newlines and base64-encodes them before the import.
     */
    private fun import(vararg lines: String) =
        VpnEncrypt.aesData(Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray()))

    private fun ss(name: String, host: String = "127.0.0.1", port: Int = 8388, password: String = "secret") =
        "ss://" + Base64.getUrlEncoder().encodeToString("aes-256-gcm:$password".toByteArray()) + "@$host:$port#$name"

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun startConnected() {
        import(ss("US-East"))
        start()
        click(R.id.img_connect)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), draining the looper so results posted from
     * worker threads show up; the last assertTrue fails if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { idle(); if (condition()) return; Thread.sleep(50) }
        assertTrue(condition())
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { view(id).performClick(); idle() }
    /**
     * Events are logged as the name, a space, then the parameters; the space keeps v_Connected
     * from also matching v_Connectedtwo.
     */
    private fun events(name: String) = ShadowLog.getLogsForTag("FirebaseAnalytics").filter { it.msg.startsWith("$name ") }

    @Before
    fun reset() {
        (ProfileManager::class.java.getDeclaredField("profiles").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        DataStore.profileId = 0
        // A null prepare result means the VPN permission counts as granted, so connecting needs no
        // dialog.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stop() {
        if (::controller.isInitialized) controller.destroy()
        Core.stopService()
    }

    @Test
    fun importKeepsEachServerLine() {
        // The blank second line is skipped, and the empty name falls back to host:port. %20
        // decodes to a space, and only the first colon splits method from password, so p:1
        // survives.
        val lines = arrayOf(ss("US%20One", password = "p:1"), "", ss("", "localhost", 8389))
        assertEquals(lines.joinToString("\n"), import(*lines))
        val profiles = ProfileManager.getAllProfiles()!!
        assertEquals(listOf("US One", "localhost:8389"), profiles.map { it.formattedName })
        assertEquals(listOf("p:1", "secret"), profiles.map { it.password })
        assertEquals(listOf(8388, 8389), profiles.map { it.remotePort })
    }

    @Test
    fun idleScreen() {
        start()
        assertEquals(activity.getString(R.string.update_ip), text(R.id.update_ip_ui))
        assertEquals(View.GONE, view(R.id.change_server).visibility)
        assertEquals(View.GONE, view(R.id.oyver).visibility)
        assertEquals(1, events("v_review_failed").size)
        waitFor { text(R.id.server_ip) == activity.getString(R.string.default_server_ip_text) }
        assertEquals(View.VISIBLE, view(R.id.checkserver).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, view(R.id.checkserver).visibility)
    }

    @Test
    fun connectAndDisconnect() {
        // Counts live Volley dispatcher threads; disconnecting must not leave more running than
        // while connected.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        startConnected()
        val started = dispatchers()
        assertEquals(activity.getString(R.string.connected), text(R.id.update_ip_ui))
        assertEquals("US-East", text(R.id.now_connect_server_text))
        assertEquals(View.VISIBLE, view(R.id.change_server).visibility)
        assertTrue(events("v_Connectedtwo").single().msg.contains("v_server_ip=127.0.0.1"))
        click(R.id.img_connect)
        assertEquals(activity.getString(R.string.update_ip), text(R.id.update_ip_ui))
        assertEquals(View.GONE, view(R.id.change_server).visibility)
        assertTrue(dispatchers() <= started)
    }

    @Test
    fun errorsShowSnackbars() {
        start()
        click(R.id.img_connect)
        // With nothing imported, the service double reports Stopped with no profile selected as
        // its message.
        assertEquals(activity.getString(R.string.vpn_error, "no profile selected"), text(R.id.snackbar_text))
        ShadowVpnService.setPrepareResult(Intent("prepare"))
        click(R.id.img_connect)
        // Answers the permission request with RESULT_CANCELED, which StartService.parseResult
        // turns into true, the refused case.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(activity.getString(R.string.vpn_permission_denied), text(R.id.snackbar_text))
    }

    @Test
    fun countryPickConnectsToThatCountry() {
        import(ss("US-1"), ss("US-2", "localhost"), ss("DE-1", port = 8390))
        start()
        click(R.id.baglan_layout)
        assertEquals(View.GONE, view(R.id.select_server).visibility)
        assertEquals(View.VISIBLE, view(R.id.country_code_picker).visibility)
        activity.findViewById<CountryCodePicker>(R.id.country_code_picker).setCountryForNameCode("DE")
        idle()
        assertEquals(activity.getString(R.string.connected), text(R.id.update_ip_ui))
        // Every change_server click must stay on DE-1, the only DE server of the three.
        repeat(4) {
            assertEquals("DE-1", text(R.id.now_connect_server_text))
            click(R.id.change_server)
        }
    }

    @Test
    fun statsBarShowsTrafficAndConnectionTest() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        // A local server on an OS-chosen port answers 204 with no body, so the test needs no
        // network.
        DataStore.connectionTestURL = "http://127.0.0.1:${server.address.port}/"
        startConnected()
        activity.trafficUpdated(0, TrafficStats(1024, 2048, 4096, 8192))
        val upload = activity.getString(R.string.upload, Formatter.formatFileSize(activity, 1024), Formatter.formatFileSize(activity, 4096))
        assertEquals(upload, text(R.id.tx))
        // Stats tagged with profile 3 must leave the display as the stats tagged 0 set it.
        activity.trafficUpdated(3, TrafficStats(1, 1, 1, 1))
        assertEquals(upload, text(R.id.tx))
        click(R.id.stats)
        waitFor { text(R.id.status).matches(Regex("Connection took \\d+ ms")) }
        server.stop(0)
        click(R.id.fab)
        assertEquals(activity.getString(R.string.not_connected_stats), text(R.id.status))
        assertEquals(View.GONE, view(R.id.tx).visibility)
    }

    @Test
    fun serviceModeRebindsOnce() {
        startConnected()
        // The mode change must fire one extra v_Connectedtwo, and a server change after it exactly
        // one more.
        DataStore.publicStore.putString("serviceMode", "vpn")
        idle()
        assertEquals(2, events("v_Connectedtwo").size)
        click(R.id.change_server)
        assertEquals(3, events("v_Connectedtwo").size)
    }
}
