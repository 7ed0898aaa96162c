/*
 * Function object that creates a new ClassValueRef.Entry for the given ref on each call.
 */
package reflect.cache

internal class EntryFactory(
    private val ref: ClassValueRef<Any, Any, Any>
) : () -> ClassValueRef.Entry<Any, Any, Any> {
    override fun invoke(): ClassValueRef.Entry<Any, Any, Any> {
        return ClassValueRef.Entry(ref)
    }
}
