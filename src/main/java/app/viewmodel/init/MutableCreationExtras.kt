package app.viewmodel.init

class MutableCreationExtras(initialExtras: CreationExtras = Empty) : CreationExtras() {

    init {
        // Copies entries once; later changes to initialExtras are not seen.
        map.putAll(initialExtras.map)
    }

    /**
     * Unchecked cast; set is the only writer and ties each value to its key's type.
     */
    override fun <T> get(key: Key<T>): T? = map[key] as T?

    /**
     * Associates the given [key] with the given [element].
     *
     * @param key the key with which the specified value is to be associated.
     * @param element the value to be associated with the specified key.
     */
    fun <T> set(key: Key<T>, element: T) {
        map[key] = element
    }
}
