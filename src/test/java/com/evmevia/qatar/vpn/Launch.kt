package com.evmevia.qatar.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import encrypt.VpnEncrypt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start, not a test: `mvn -q test -Dtest=Launch -Dservers=FILE` imports FILE through
 * VpnEncrypt.aesData, starts MainActivity as Android would and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        System.getProperty("servers")?.let { VpnEncrypt.aesData(File(it).readText().trim()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        texts(activity.window.decorView).forEach(::println)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull((view as? TextView)?.text?.toString())
    }
}
