// Stand-in for the shadowsocks core library's ProfileManager: imports shadowsocks URIs into
// profiles kept in memory.
package com.github.shadowsocks.database

import java.net.URLDecoder
import java.util.Base64

class Profile(val id: Long, val name: String, val host: String, val remotePort: Int, val method: String, val password: String) {
    val formattedName get() = name.ifBlank { "$host:$remotePort" }
}

object ProfileManager {
    private val profiles = mutableListOf<Profile>()
    private val uri = Regex("""ss://([\w-]+=*)@([^:/?#]+):(\d+)/?(?:#(.*))?""")

    /** Stores [line], `ss://` + base64url(method:password) + `@host:port#name`; anything else is skipped. */
    fun importProfiles(line: String) {
        val (userInfo, host, port, name) = uri.matchEntire(line)?.destructured ?: return
        val (method, password) = String(Base64.getUrlDecoder().decode(userInfo)).split(':', limit = 2)
            .takeIf { it.size == 2 } ?: return
        profiles += Profile(profiles.size + 1L, URLDecoder.decode(name, "UTF-8"), host, port.toInt(), method, password)
    }

    fun getProfile(id: Long) = profiles.find { it.id == id }
    fun getAllProfiles(): List<Profile>? = profiles.toList()
    fun getAllMyProfiles() = getAllProfiles()
}
