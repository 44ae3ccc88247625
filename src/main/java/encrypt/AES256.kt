/*
 * Base64-decodes a text block, imports each of its lines as a profile through ProfileManager, and
 * returns the whole decoded text.
 */
package encrypt

import com.github.shadowsocks.database.ProfileManager

internal object AES256 {

    /**
     * Base64-decodes [str], imports each trimmed line as a profile and returns the decoded text.
     */
    fun decrypt(str: String): String {
        // java.util.Base64 exists from API 26 (O), and off Android a Windows JVM takes it too;
        // older devices use android.util.Base64.
        val baseData = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O || isWindows()) {
            java.util.Base64.getDecoder().decode(str.toByteArray())
        } else {
            android.util.Base64.decode(str.toByteArray(), android.util.Base64.DEFAULT)
        }
        // Trimming each piece after splitting on "\n" drops a trailing "\r", so CRLF text yields
        // the same lines.
        val decodeStr = String(baseData).split("\n").map { it.trim() }.toTypedArray()
        decodeStr.forEach { ProfileManager.importProfiles(it) }
        return String(baseData)
    }

    fun isWindows(): Boolean {
        val os = System.getProperty("os.name")
        // True only when the "os.name" property contains "Windows"; a null or empty value gives
        // false.
        return (os != null && os.isNotEmpty() && os.contains("Windows"))
    }
}
