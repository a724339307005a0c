/*
 * Answers a CONNECT by opening an upstream connection to the target, replying 200 and then copying
 * bytes both ways, one direction on a new thread and the other on the calling thread. Whichever
 * direction ends first closes both sockets, which ends the other copy, and main returns once the
 * new thread has been joined. The upstream socket is closed again in finally, so a failure while
 * replying still closes it.
 */
package org.belrario.proxy.http.server;

import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.client.connection.HttpClientConnection;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;

/**
 * A CONNECT request: a byte tunnel between the browser and host:port, through the configured
 * upstream proxy if there is one. The tunnel lasts until either side closes.
 */
class ConnectMethodHandler {
    @NotNull private final HttpServerRequest request;

    ConnectMethodHandler(@NotNull HttpServerRequest request) {
        this.request = request;
    }

    void main() throws Exception {
        // The path of a CONNECT request is host:port; a path that does not parse gives a 400.
        HostnamePort target = HostnamePort.parse(request.path);
        if (target == null) {
            throw new HttpException(new Headers(400, "CONNECT without host"));
        }
        NetworkConfig nc = request.globals.networkConfig;
        HttpClientCacheKey key = new HttpClientCacheKey(nc.dnsConfig, nc.httpProxy, nc.socksProxy, target, false);
        HttpClientConnection upstream = new HttpClientConnection(request.getHttpClientCache().dnsResolver, key, true,
                request, new FatRef<>(0), request.globals.debugHttpClient);
        try {
            // After a tunnel the browser connection cannot carry another request, so keep-alive is
            // turned off before replying.
            request.disableKeepalive("CONNECT tunnel");
            request.sendResponseHeaders(new Headers(200, "Connection established"), -1);
            // Flushed so the browser has the 200 before any tunnel bytes go either way.
            request.conn.os.flush();
            // Both timeouts are set to 0 so an idle tunnel is not cut off by a read timeout.
            upstream.skt.setSoTimeout(0);
            request.conn.skt.setSoTimeout(0);
            Thread down = new Thread(() -> {
                copy(upstream.is, request.conn.os);
                closeBoth(upstream);
            }, "CONNECT " + target.hostnamePort);
            down.start();
            copy(request.conn.is, upstream.os);
            // Closing both sockets makes the read on the other thread fail, so its copy ends and
            // join below returns.
            closeBoth(upstream);
            down.join();
        } finally {
            upstream.forcedSocketClose();
        }
    }

    private void closeBoth(@NotNull HttpClientConnection upstream) {
        upstream.forcedSocketClose();
        try {
            request.conn.skt.close();
        } catch (IOException ex) {
            // already closed
        }
    }

    /**
     * Copies until EOF or an error on either stream.
     */
    private static void copy(@NotNull InputStream is, @NotNull OutputStream os) {
        // 16 KiB per read; each read is written out as soon as it arrives.
        byte[] buffer = new byte[16384];
        try {
            for (int num = is.read(buffer); num >= 0; num = is.read(buffer)) {
                os.write(buffer, 0, num);
                // Flushed after every chunk so interactive traffic is not held back in a buffer.
                os.flush();
            }
        } catch (IOException ex) {
            // the tunnel ends
        }
    }
}
