// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase); the products hang off it as extensions.
package com.google.firebase.ktx

object Firebase
