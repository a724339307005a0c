package dk.brivinor.lib.connectionCache;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;

/**
 * A pool of reusable connections. {@link #use} lends a connection to one piece of work and takes it
 * back afterwards: it is kept for the next piece of work while it is reusable, and closed otherwise.
 */
public abstract class ConnectionCache<I extends ConnectionInfo<C>, C> {

    public interface Work<C, R> {
        R run(@NotNull C connection) throws Exception;
    }

    @NotNull
    public final String name;

    private final int maxIdleConnections;

    /** Idle connections, the most recently used first. */
    private final ArrayDeque<ConnectionInfo<C>> idle = new ArrayDeque<>();

    protected ConnectionCache(@NotNull String name, int maxIdleConnections) {
        this.name = name;
        this.maxIdleConnections = maxIdleConnections;
    }

    @NotNull
    protected abstract ConnectionInfo<C> createNewConnection() throws Exception;

    /**
     * Called with every exception that ends a piece of work, before it is rethrown.
     */
    protected void handleExceptionWhileUsingConnection(@NotNull Throwable ex) {
        System.err.println(name + ": got exception while using connection: " + ExceptionUtils.getExMsg(ex));
    }

    /**
     * Whether ex shows that a kept-alive connection was found dead before the work got any answer
     * on it, so that the work may run again on a new connection.
     */
    protected boolean isDeadConnection(@NotNull Throwable ex) {
        return false;
    }

    /**
     * Runs work on an idle connection, or on a new one when none is idle. When mayRetry is set
     * and a reused connection turns out dead, the work runs once more on a new connection.
     */
    public <R> R use(boolean mayRetry, @NotNull Work<C, R> work) throws Exception {
        ConnectionInfo<C> ci = takeIdleConnection();
        boolean reused = ci != null;
        for (;;) {
            if (ci == null) {
                ci = createNewConnection();
            }
            R result;
            try {
                result = work.run(ci.connection);
            } catch (Exception ex) {
                ci.close();
                if (reused && mayRetry && isDeadConnection(ex)) {
                    ci = null;
                    reused = false;
                    continue;
                }
                handleExceptionWhileUsingConnection(ex);
                throw ex;
            }
            giveBack(ci);
            return result;
        }
    }

    private ConnectionInfo<C> takeIdleConnection() {
        for (;;) {
            ConnectionInfo<C> ci;
            synchronized (idle) {
                ci = idle.pollFirst();
            }
            if (ci == null || ci.isReusable()) {
                return ci;
            }
            ci.close();
        }
    }

    private void giveBack(@NotNull ConnectionInfo<C> ci) {
        if (ci.isReusable()) {
            synchronized (idle) {
                if (idle.size() < maxIdleConnections) {
                    idle.addFirst(ci);
                    return;
                }
            }
        }
        ci.close();
    }
}
