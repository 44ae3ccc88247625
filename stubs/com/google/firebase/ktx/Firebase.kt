// Stand-in for Firebase's Kotlin entry point: the analytics and messaging stand-ins hang off it.
package com.google.firebase.ktx

object Firebase
