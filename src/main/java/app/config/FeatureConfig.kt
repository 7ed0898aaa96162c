package app.config

/**
 * The editor's switchable features; [current] is the configuration in use.
 */
class FeatureConfig(val isTrimmingEnabled: Boolean = true) {
    companion object {
        var current = FeatureConfig()
    }
}
