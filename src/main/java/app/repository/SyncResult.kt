/*
 * The possible outcomes of a sync; the enum attaches no behaviour to them.
 */
package app.repository

/** How a sync ended. */
enum class SyncResult {
    OK,
    CACHE,
    NO_NET,
    GENERAL_ERROR,
    TIMEOUT,
}
