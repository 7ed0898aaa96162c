/*
 * Each function puts its fixed prefix and a colon before the given name, inserted as is with no
 * escaping, e.g. colorKey("Warm") gives "color:Warm".
 */
package app.media.gallery

/**
 * Builds effect keys in the form "prefix:name".
 */
object EffectKeys {

    fun pixelateKey(name: String) = "pixelate:$name"
    fun speedKey(name: String) = "speed:$name"
    fun timerKey(name: String) = "timer:$name"
    fun fxKey(name: String) = "fx:$name"
    fun colorKey(name: String) = "color:$name"
    fun maskKey(name: String) = "mask:$name"
    fun audioKey(name: String) = "audio:$name"
    fun gifKey(name: String) = "gif:$name"
    fun textKey(name: String) = "text:$name"
    fun timeKey(name: String) = "time:$name"
    fun transitionKey(name: String) = "transition:$name"
}
