package app.viewmodel.init

public abstract class CreationExtras {
    /**
     * Internal so MutableCreationExtras can copy another instance's entries.
     */
    internal val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * Key for a value in [CreationExtras].
     * @param <T> type of value in the [CreationExtras].
     */
    public interface Key<T>

    /**
     * Returns a value associated with a key.
     * @param key the key
     * @return the value associated with the key or null.
     */
    public abstract fun <T> get(key: Key<T>): T?

    /** Empty [CreationExtras] without elements */
    public object Empty : app.viewmodel.init.CreationExtras() {
        // Returns null for every key, whatever was stored.
        override fun <T> get(key: Key<T>): T? = null
    }
}
