/*
 * Handles a proxied request that is not CONNECT. The request path must parse as an absolute URL,
 * connection-level headers are stripped, and the request rules may answer directly. Otherwise the
 * URL, method and headers held by the CurlBase after the rules ran are sent to the origin over a
 * connection taken from the client cache, and the reply is streamed back. Errors meant for the
 * browser are raised as HttpException carrying their status; other errors go up to the caller.
 */
package org.belrario.proxy.proxyRequest;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.client.UrlStreamer;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.connection.HttpTransaction;
import org.belrario.proxy.http.client.curl.CurlBase;
import org.belrario.proxy.http.client.stream.RequestData;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.http.server.HttpServerRequest;
import org.belrario.proxy.util.HttpException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves one browser request other than CONNECT: runs the request rules, then fetches the URL and
 * streams the answer back.
 */
public class ProxyRequestHandler implements Logger {
    /**
     * Headers that belong to the browser's connection, not to the request. Host is made anew from
     * the URL.
     */
    private static final Set<String> DROPPED_HEADERS = Set.of("connection", "keep-alive", "proxy-connection", "host");

    @NotNull public final HttpServerRequest request;
    @NotNull private final GlimmerGlobals globals;

    public ProxyRequestHandler(@NotNull HttpServerRequest request, @NotNull GlimmerGlobals globals) {
        this.request = request;
        this.globals = globals;
    }

    public void main() throws Exception {
        URL url;
        try {
            // A relative path such as /x throws MalformedURLException, so only absolute-form proxy
            // requests pass and the others get 400.
            url = new URL(request.path);
        } catch (MalformedURLException ex) {
            throw new HttpException(new Headers(400, "Not a proxy request: " + request.path));
        }
        HeadersBuilder hb = HeadersBuilder.from(request.headers);
        hb.headerMap.keySet().removeAll(DROPPED_HEADERS);

        CurlBase cb = new CurlBase(globals, globals.networkConfig, request.method, url, hb.toHeaders(), this);
        // A non-null result means a rule made the response itself, so no origin request is made.
        ResultData rd = cb.runRequestRules(request.getClientAddress());
        if (rd != null) {
            sendResultData(rd);
            return;
        }

        // From here on, the URL, method and headers are read from cb, after the rules ran, rather
        // than from the browser's request.
        String protocol = cb.url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new HttpException(new Headers(400, "Unsupported protocol: " + protocol));
        }
        // With no port in the URL, the scheme's default is used: 80 for http and 443 for https.
        int port = cb.url.getPort() >= 0 ? cb.url.getPort() : cb.url.getDefaultPort();
        NetworkConfig nc = cb.networkConfig;
        // The key combines the DNS settings, both proxies, host, port and whether TLS is used.
        // Requests that differ in any of these get different keys.
        HttpClientCacheKey key = new HttpClientCacheKey(nc.dnsConfig, nc.httpProxy, nc.socksProxy,
                new HostnamePort(cb.url.getHost(), port), protocol.equals("https"));
        RequestData.Body body = new RequestData.Body(request.getInputStream(), request.requestBodyContentLength,
                request.requestTransferEncoding != null);
        RequestData requestData = new RequestData(cb.url, cb.method, HeadersBuilder.from(cb.requestHeaders), body);

        // A request without a body can be sent again when a kept-alive connection turns out dead.
        request.getHttpClientCache().get(key).use(body.isEmpty, conn -> {
            HttpTransaction t = conn.makeTransaction(requestData);
            HttpResponseInfo ri = t.execute(request::send100Continue);
            new UrlStreamer(globals, this, ri).streamResponse(t.getResponseBodyStream());
            return null;
        });
    }

    /**
     * Answers with a response that a request rule made.
     */
    private void sendResultData(@NotNull ResultData rd) throws Exception {
        byte[] content = rd.getContent();
        // Declares the length before any bytes are written, using 0 when the rule gave no content.
        request.sendResponseHeaders(rd.headers, content != null ? content.length : 0);
        // The body stream is opened and closed only for non-empty content, so an empty result
        // sends headers alone.
        if (content != null && content.length > 0) {
            OutputStream os = request.getOutputStream();
            os.write(content);
            os.close();
        }
    }

    @Override
    public void ln(@Nullable String s) {
        request.ln(s);
    }
}
