/*
 * Function object that returns the given ref's member on each call.
 */
package reflect.cache

import java.lang.reflect.Member

internal class MemberProvider(
    private val ref: ClassValueRef<Any, Any, Any>
) : () -> Member {
    override fun invoke(): Member {
        return ref.member()
    }
}
