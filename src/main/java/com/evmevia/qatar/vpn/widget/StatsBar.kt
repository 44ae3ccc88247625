/*
 * Shows the service state, traffic and a connection test in the bottom bar. Traffic lines are
 * visible only while connected. testConnection runs a blocking HTTP request on a worker thread and
 * posts the outcome back to the UI thread. Child views are looked up lazily, on first use.
 */
package com.evmevia.qatar.vpn.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.evmevia.qatar.vpn.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.bottomappbar.BottomAppBar
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The bottom bar: the service state, the traffic while connected and the connection test. */
class StatsBar(context: Context, attrs: AttributeSet?) : BottomAppBar(context, attrs) {
    private val status by lazy { findViewById<TextView>(R.id.status) }
    private val tx by lazy { findViewById<TextView>(R.id.tx) }
    private val rx by lazy { findViewById<TextView>(R.id.rx) }

    fun changeState(state: BaseService.State) {
        val connected = state == BaseService.State.Connected
        status.setText(if (connected) R.string.connected_stats else R.string.not_connected_stats)
        tx.visibility = if (connected) View.VISIBLE else View.GONE
        // rx copies tx's visibility, so the two lines always show or hide together.
        rx.visibility = tx.visibility
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        tx.text = context.getString(R.string.upload, size(txRate), size(txTotal))
        rx.text = context.getString(R.string.download, size(rxRate), size(rxTotal))
    }

    private fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)

    /** Times a GET of DataStore.connectionTestURL off the main thread and shows the result. */
    fun testConnection() {
        status.setText(R.string.testing)
        thread {
            val start = System.nanoTime()
            val result = try {
                (URL(DataStore.connectionTestURL).openConnection() as HttpURLConnection).run {
                    connectTimeout = 10000
                    readTimeout = 10000
                    // Reading responseCode sends the request and waits for the headers; finally
                    // closes the connection even when that throws.
                    try { responseCode } finally { disconnect() }
                }
                // Nanoseconds divided by 1,000,000 give milliseconds: 250,000,000 ns shows as 250.
                context.getString(R.string.test_result, (System.nanoTime() - start) / 1000000)
            } catch (e: IOException) {
                context.getString(R.string.test_failed, e.message)
            }
            // The view is changed only through post, on the UI thread, never from this worker.
            post { status.text = result }
        }
    }
}
