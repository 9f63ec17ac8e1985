// Stand-in for com.google.firebase.Firebase: the object the Kotlin extensions (Firebase.analytics) hang on.
package com.google.firebase

object Firebase
