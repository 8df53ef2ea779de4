package unnamed;

/**
 * Mutable int key of the loader's cache. The hash is the value itself, so distinct values keep
 * distinct hashes even though the cache stores every entry under one shared key object.
 */
public final class CacheKey {
    private int value;

    public CacheKey(int value) {
        this.value = value;
    }

    public final void set(int value) {
        this.value = value;
    }

    public final boolean equals(Object other) {
        return other instanceof CacheKey && ((CacheKey) other).value == this.value;
    }

    public final int hashCode() {
        return this.value;
    }
}
