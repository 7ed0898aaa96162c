package actions

import aspect.AspectInfo

/**
 * Why a timeline action cannot run at the current position; null where it can.
 */
open class ActionState : AspectInfo {
    object NoSpace : ActionState()
}
