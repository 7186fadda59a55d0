/*
 * Log tag equal to the simple class name of AnalyticsTracker.
 */
package app.helpers

import dk.jp.android.utils.AnalyticsTracker

val trackerTag: String = AnalyticsTracker::class.java.simpleName
