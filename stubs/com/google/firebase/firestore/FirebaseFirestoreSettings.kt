// Stand-in for Cloud Firestore's settings (only the builder the app uses).
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor() {
    /**
     * Builder with no setters, unlike Firestore's.
     */
    class Builder {
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}
