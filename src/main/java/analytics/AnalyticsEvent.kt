package analytics

/**
 * An event the editor logs through [Analytics].
 */
interface AnalyticsEvent
