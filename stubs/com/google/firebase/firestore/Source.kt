// Stand-in for Cloud Firestore's read source choice.
package com.google.firebase.firestore

enum class Source { DEFAULT, SERVER, CACHE }
