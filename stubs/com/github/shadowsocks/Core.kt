// Stand-in for the shadowsocks core library's Core: drives the in-process BaseService stand-in.
package com.github.shadowsocks

import android.util.Log
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object Core {
    val analytics get() = Firebase.analytics

    fun startService() = BaseService.start()
    fun stopService() = BaseService.stop()
    fun reloadService() = BaseService.reload()

    /** Makes [id] the current profile; the caller reloads or starts the service. */
    fun switchProfile(id: Long, canStop: Boolean) {
        DataStore.profileId = id
    }

    /** Times a TCP connect to [host]:[port] on the calling thread and logs it under [name]. */
    fun tcpingg(name: String, host: String, port: Int) {
        val start = System.nanoTime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
            Log.i("tcping", "$name: ${(System.nanoTime() - start) / 1000000} ms")
        } catch (e: IOException) {
            Log.i("tcping", "$name: $e")
        }
    }
}
