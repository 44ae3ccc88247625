// Stand-in for Firebase Cloud Messaging: nothing talks to Google's servers.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase

object FirebaseMessaging {
    var isAutoInitEnabled = false
}

val Firebase.messaging get() = FirebaseMessaging
