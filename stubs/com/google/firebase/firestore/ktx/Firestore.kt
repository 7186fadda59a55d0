// Stand-in for the Cloud Firestore Kotlin extensions (Firebase.firestore and toObject<T>()).
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.ktx.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

inline fun <reified T : Any> QueryDocumentSnapshot.toObject(): T = toObject(T::class.java)
