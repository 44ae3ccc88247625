// Stand-in for the shadowsocks core library's BaseService: no VPN tunnel (TUN device, native proxy)
// runs here, so the service is an in-process state machine that reports to its callbacks.
package com.github.shadowsocks.bg

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }

    var state = State.Idle
        private set
    internal val callbacks = mutableSetOf<ShadowsocksConnection.Callback>()
    private val handler = Handler(Looper.getMainLooper())

    private fun report(state: State, profileName: String? = null, msg: String? = null) {
        this.state = state
        handler.post { callbacks.toList().forEach { it.stateChanged(state, profileName, msg) } }
    }

    internal fun start() {
        val profile = ProfileManager.getProfile(DataStore.profileId)
        if (profile == null) return report(State.Stopped, msg = "no profile selected")
        report(State.Connecting, profile.formattedName)
        report(State.Connected, profile.formattedName)
    }

    internal fun stop() {
        report(State.Stopping)
        report(State.Stopped)
    }

    internal fun reload() {
        if (state.canStop) start()
    }
}
