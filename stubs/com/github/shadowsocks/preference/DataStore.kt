// Stand-in for the shadowsocks core library's DataStore: settings kept in memory.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

class MemoryDataStore : PreferenceDataStore() {
    private val values = mutableMapOf<String, String?>()
    private val listeners = mutableSetOf<OnPreferenceDataStoreChangeListener>()

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)

    override fun getString(key: String, defValue: String?) = values[key] ?: defValue
    override fun putString(key: String, value: String?) {
        values[key] = value
        listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
    }
}

object DataStore {
    val publicStore = MemoryDataStore()
    /**
     * A plain field here, so setting it notifies no listener; shadowsocks keeps it in publicStore.
     */
    var profileId = 0L
    var connectionTestURL: String
        get() = publicStore.getString("connectionTestURL", null) ?: "https://www.gstatic.com/generate_204"
        set(value) = publicStore.putString("connectionTestURL", value)
}
