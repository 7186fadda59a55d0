/*
 * Each source carries its own timeout. OFFLINE falls under neither predicate, while INITIAL only
 * requires the network and never falls back.
 */
package app.repository

/** Where a sync takes its data from, and how long it may take (milliseconds). */
enum class FeedSource(val timeout: Long) {
    /** Only what Room holds. */
    OFFLINE(10_000),
    /** Room first, the server for what is missing. */
    OFFLINE_WITH_FALLBACK(20_000),
    /** Only the server. */
    ONLINE(30_000),
    /** The server first, Room when the server fails. */
    ONLINE_WITH_FALLBACK(30_000),
    /** The first sync after installation. */
    INITIAL(60_000);

    /** The sources that may fall back from one side to the other. */
    fun allowsOffline(): Boolean = this == OFFLINE_WITH_FALLBACK || this == ONLINE_WITH_FALLBACK

    /** The sources that must reach the server. */
    fun requiresNetwork(): Boolean = this == ONLINE || this == INITIAL

    /**
     * Returns the same value as timeout; for example, ONLINE gives 30000 ms.
     */
    fun timeoutMillis(): Long = timeout
}
