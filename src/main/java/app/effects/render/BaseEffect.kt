package app.effects.render

import com.fenriro.sdk.core.effects.q_2
import com.fenriro.sdk.core.effects.w_2
import java.util.UUID

/**
 * Holds the uuid and render parameters shared by all effect types.
 */
abstract class BaseEffect<T>(
    customUuid: UUID,
    private val renderParams: q_2
) : w_2 {

    override val uuid: UUID = customUuid

    override val renderParamsProvider: q_2
        get() = renderParams
}
