package app.export3

/**
 * Marks the component that keeps the export notification channel.
 */
interface LoadingStatus
