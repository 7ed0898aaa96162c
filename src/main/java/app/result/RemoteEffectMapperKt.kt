package app.result

import app.media3.getFileNameWithoutExtension
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.alvevo.data.source.model.RemoteEffect

fun RemoteEffect.toArEffect(): ArEffect {
    // The id below is this name's hashCode, so equal names share an id.
    val name = url.getFileNameWithoutExtension()
    // A literal "null" string from arType is mapped to an empty string.
    return ArEffect(
        name.hashCode(),
        name,
        url,
        preview,
        eTag,
        false,
        1001,
        arType?.takeIf { it != "null" } ?: ""
    )
}
