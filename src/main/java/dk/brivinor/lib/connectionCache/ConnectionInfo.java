package dk.brivinor.lib.connectionCache;

import org.jetbrains.annotations.NotNull;

/**
 * One connection held by a {@link ConnectionCache}.
 */
public abstract class ConnectionInfo<C> {

    @NotNull
    public final C connection;

    protected ConnectionInfo(@NotNull C connection) {
        this.connection = connection;
    }

    /**
     * Whether the connection may be lent out again.
     */
    public abstract boolean isReusable();

    public abstract void close();
}
