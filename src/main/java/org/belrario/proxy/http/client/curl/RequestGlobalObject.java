/*
 * Builds the scope in which one request rule runs: the constructor sets the prototype, and
 * prepareRequestObject must then be called before the script runs so that request and respond
 * exist. RequestObject maps its properties straight onto Java fields and a shared FatRef of
 * NetworkConfig, so changes the script makes are held there. A call to respond stores a
 * ResultData, which getOptResultData hands back once the script is done.
 */
package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.network.HostnamePort;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.globals.network.dns.DnsResolverConfig;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The global object of one run of a request rule. It holds {@code request} and the function
 * {@code respond(status, contentType, text)}, which answers the request without fetching it.
 */
public class RequestGlobalObject extends ScriptableObject {
    /**
     * Null until prepareRequestObject has been called.
     */
    @Nullable public RequestObject request;
    /**
     * Null until the script calls respond; a second call replaces the first answer.
     */
    @Nullable private ResultData resultData;

    /**
     * The request as the script sees it: method, url, headers, clientAddress (read-only) and the
     * network config as httpProxy, socksProxy ("host:port", "" for none) and dnsServers. Setting one
     * of the last three puts a new NetworkConfig in the ref.
     */
    public static class RequestObject extends ScriptableObject {
        /**
         * These names are served by get and put rather than stored as properties, so has and
         * getIds report them explicitly.
         */
        private static final List<String> NAMES =
                List.of("method", "url", "headers", "clientAddress", "httpProxy", "socksProxy", "dnsServers");
        @NotNull public String method;
        @NotNull public URL url;
        @NotNull public final HeadersMapObject headers;
        @NotNull private final String clientAddress;
        /**
         * Shared with the caller; put never changes the NetworkConfig inside, it builds a new one
         * from the current one with one part swapped and sets that.
         */
        @NotNull private final FatRef<NetworkConfig> networkConfigRef;

        RequestObject(@NotNull Scriptable parent, @NotNull String method, @NotNull URL url, @NotNull Headers h,
                      @NotNull String clientAddress, @NotNull FatRef<NetworkConfig> networkConfigRef) {
            super(parent, getObjectPrototype(parent));
            this.method = method;
            this.url = url;
            // The headers object gets the global as parent, so it finds the same Object prototype
            // as this one.
            this.headers = new HeadersMapObject(h, parent);
            this.clientAddress = clientAddress;
            this.networkConfigRef = networkConfigRef;
        }

        @Override
        public String getClassName() {
            return "Request";
        }

        @Override
        public Object get(String name, Scriptable start) {
            // Read on every get, so a proxy or DNS change made earlier in the same script shows up
            // at once.
            NetworkConfig nc = networkConfigRef.get();
            return switch (name) {
                case "method" -> method;
                case "url" -> url.toExternalForm();
                case "headers" -> headers;
                case "clientAddress" -> clientAddress;
                case "httpProxy" -> nc.httpProxy != null ? nc.httpProxy.hostnamePort : "";
                case "socksProxy" -> nc.socksProxy != null ? nc.socksProxy.hostnamePort : "";
                case "dnsServers" -> nc.dnsConfig.javascriptText;
                default -> super.get(name, start);
            };
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return NAMES.contains(name) || super.has(name, start);
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            // Names outside NAMES, and puts made through a child object, become ordinary
            // properties.
            if (start != this || !NAMES.contains(name)) {
                super.put(name, start, value);
                return;
            }
            // The headers object itself cannot be replaced, but its headers can still be changed
            // through HeadersMapObject.
            if (name.equals("headers") || name.equals("clientAddress")) {
                throw Context.reportRuntimeError("request." + name + " cannot be set");
            }
            // Null and undefined both become the empty string before parsing.
            String text = value == null || value == Undefined.instance ? "" : Context.toString(value);
            NetworkConfig nc = networkConfigRef.get();
            try {
                switch (name) {
                    case "method" -> method = text;
                    // The method takes any text unchecked, while a bad URL makes new URL throw,
                    // which the catch below turns into a script error.
                    case "url" -> url = new URL(text);
                    case "httpProxy" -> networkConfigRef.set(
                            new NetworkConfig(HostnamePort.parse(text), nc.socksProxy, nc.dnsConfig));
                    case "socksProxy" -> networkConfigRef.set(
                            new NetworkConfig(nc.httpProxy, HostnamePort.parse(text), nc.dnsConfig));
                    case "dnsServers" -> networkConfigRef.set(
                            new NetworkConfig(nc.httpProxy, nc.socksProxy, DnsResolverConfig.decode(text)));
                }
            } catch (RhinoException ex) {
                // Script errors pass through as they are, so only other exceptions get the "Bad
                // request" message.
                throw ex;
            } catch (Exception ex) {
                // For example, setting request.url to "nope" gives an error starting Bad
                // request.url "nope": followed by the exception's message.
                throw Context.reportRuntimeError("Bad request." + name + " \"" + text + "\": " + ExceptionUtils.getExMsg(ex));
            }
        }

        @Override
        public void delete(String name) {
            // Deleting one of the named properties silently does nothing.
            if (!NAMES.contains(name)) {
                super.delete(name);
            }
        }

        @Override
        public Object[] getIds() {
            // The fixed names come first, then any ordinary properties the script added.
            List<Object> ids = new ArrayList<>(NAMES);
            ids.addAll(Arrays.asList(super.getIds()));
            return ids.toArray();
        }
    }

    /**
     * A global object without a parent scope whose prototype is defaultPrototype (the runtime's
     * shared standard scope).
     */
    public RequestGlobalObject(@NotNull GlimmerGlobals globals, @NotNull ScriptableObject scope,
                               @NotNull Scriptable defaultPrototype) {
        setPrototype(defaultPrototype);
    }

    @Override
    public String getClassName() {
        return "global";
    }

    /**
     * Defines {@code request} and {@code respond} for the script.
     */
    public void prepareRequestObject(@NotNull Context ctx, @NotNull CurlBase curlBase, @Nullable InetAddress clientAddr,
                                     @NotNull String method, @NotNull URL url, @NotNull Headers requestHeaders,
                                     @NotNull FatRef<NetworkConfig> networkConfigRef) {
        // The client's address as text, or the empty string when no address is known.
        request = new RequestObject(this, method, url, requestHeaders,
                clientAddr != null ? clientAddr.getHostAddress() : "", networkConfigRef);
        // The script can neither replace nor delete request, yet it can still set its properties
        // through RequestObject.put.
        defineProperty("request", request, READONLY | PERMANENT);
        // DONTENUM keeps respond out of enumeration of the global; 3 is its declared arity.
        defineProperty("respond", new LambdaFunction(this, "respond", 3, this::respond), READONLY | PERMANENT | DONTENUM);
    }

    private Object respond(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Missing arguments give status 0, type text/plain and an empty body; the status goes
        // through toNumber and an int cast, so "404" gives 404, 200.7 gives 200 and NaN gives 0.
        int status = args.length > 0 ? (int) Context.toNumber(args[0]) : 0;
        String contentType = args.length > 1 ? Context.toString(args[1]) : "text/plain";
        String text = args.length > 2 ? Context.toString(args[2]) : "";
        // Only 200, 403 and 404 get their reason phrase; any other status, such as 302, is sent
        // with "Response".
        String message = switch (status) {
            case 200 -> "OK";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            default -> "Response";
        };
        // The body is the text in UTF-8 with no encoding and no other headers; respond(403,
        // "text/plain", "no") gives 403 Forbidden with a 2-byte body.
        resultData = new ResultData(new Headers(status, message, contentType, null, false, Map.of()),
                text.getBytes(StandardCharsets.UTF_8));
        // Returning does not stop the script, so statements after respond still run and may call
        // it again.
        return Undefined.instance;
    }

    /**
     * The answer the script gave with respond(), or null to fetch the request.
     */
    @Nullable
    public ResultData getOptResultData() {
        return resultData;
    }
}
