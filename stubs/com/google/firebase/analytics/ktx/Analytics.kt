// Stand-in for Firebase Analytics' Kotlin extensions.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/**
 * A new instance each call, unlike Firebase's shared one.
 */
val Firebase.analytics get() = FirebaseAnalytics()

class ParametersBuilder {
    val bundle = Bundle()
    fun param(key: String, value: String) = bundle.putString(key, value)
}
