/*
 * Adapts an HttpClientConnection to ConnectionCache, taking reusability and closing from the
 * connection itself.
 */
package org.belrario.proxy.http.client.cache;

import dk.brivinor.lib.connectionCache.ConnectionInfo;

import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.jetbrains.annotations.NotNull;

/**
 * One HttpClientConnection as held by a HostHttpConnectionCache.
 */
public class CacheableHttpConnection extends ConnectionInfo<HttpClientConnection> {

    public CacheableHttpConnection(@NotNull HttpClientConnection conn) {
        super(conn);
    }

    @Override public boolean isReusable() {
        return connection.isReusable();
    }

    @Override public void close() {
        // ConnectionCache calls this on the connections it drops: after failed work, or when they
        // are not reusable or the idle list is full.
        connection.forcedSocketClose();
    }
}
