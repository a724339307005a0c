package org.belrario.proxy.http.client.curl;

import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One request as it goes out. The request rules may change it before it is sent.
 */
public class CurlBase implements Logger {
    @NotNull public final GlimmerGlobals globals;
    @NotNull public NetworkConfig networkConfig;
    @NotNull public String method;
    @NotNull public URL url;
    @NotNull public Headers requestHeaders;
    @NotNull private final Logger logger;

    public CurlBase(@NotNull GlimmerGlobals globals, @NotNull NetworkConfig networkConfig, @NotNull String method,
                    @NotNull URL url, @NotNull Headers requestHeaders, @NotNull Logger logger) {
        this.globals = globals;
        this.networkConfig = networkConfig;
        this.method = method;
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.logger = logger;
    }

    /**
     * Runs each request rule in turn on this request. The first rule that answers the request
     * itself gives its answer, and no later rule runs.
     */
    @Nullable
    public ResultData runRequestRules(@Nullable InetAddress clientAddr) {
        for (RequestRule rule : globals.requestRules) {
            ResultData rd = new RequestScriptExecutor(this, clientAddr, rule).rd;
            if (rd != null) {
                return rd;
            }
        }
        return null;
    }

    @Override
    public void ln(@Nullable String s) {
        logger.ln(s);
    }
}
