package dk.brivinor.lib.foundation.ref;

/**
 * A mutable reference shared between objects and threads.
 */
public class FatRef<T> {

    private volatile T value;

    public FatRef(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
