package app.helpers

/**
 * The legal regions a consent campaign can cover.
 */
enum class ConsentRegion { GDPR }
