package app.repository

/** The Firebase ID token, under the name the sync and BFF code use. */
typealias AuthRepository = FirebaseTokenManager
