// Stand-in for the shadowsocks core library's ShadowsocksConnection: binds a callback to the
// in-process BaseService stand-in instead of a remote service; it carries no traffic.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService

class IShadowsocksService(val state: Int)

class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)

/** [watchBinder] is kept for the callers: an in-process service has no binder to die. */
class ShadowsocksConnection(watchBinder: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null
    private var timeout = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val traffic = object : Runnable {
        override fun run() {
            if (BaseService.state == BaseService.State.Connected) callback?.trafficUpdated(0, TrafficStats(0, 0, 0, 0))
            handler.postDelayed(this, timeout)
        }
    }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        BaseService.callbacks += callback
        callback.onServiceConnected(IShadowsocksService(BaseService.state.ordinal))
    }

    fun disconnect(context: Context) {
        callback?.let { BaseService.callbacks -= it }
        callback = null
    }

    fun setBandwidthTimeout(timeout: Long) {
        this.timeout = timeout
        handler.removeCallbacks(traffic)
        if (timeout > 0) handler.postDelayed(traffic, timeout)
    }
}
