package app.result

import app.media3.FileNameUtils
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.alvevo.data.source.model.RemoteEffect

fun RemoteEffect.toArEffect(): ArEffect {
    // The id below is this name's hashCode, so equal names share an id.
    val name = FileNameUtils.getFileNameWithoutExtension(d())
    // A literal "null" string from a() is mapped to an empty string.
    return ArEffect(
        name.hashCode(),
        name,
        d(),
        c(),
        b(),
        false,
        1001,
        a()?.takeIf { it != "null" } ?: ""
    )
}
