/*
 * Factory function that returns the default blur action provider implementation.
 */
@file:JvmName("BlurActionProviderFactory")

package blur.actions

fun create(): BlurActionProvider {
    return DefaultBlurActionProvider()
}
