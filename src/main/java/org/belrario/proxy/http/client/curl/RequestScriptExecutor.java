/*
 * Runs a rule's JavaScript against a pending curl request and writes the script's edits back onto
 * the CurlBase. The constructor passes this executor as the delegate to the shared Rhino runtime
 * cache. create builds the script's global object, and prepare loads the request's method, URL,
 * headers and network config into it. executionDone copies non-null results back and keeps any
 * result data the script produced.
 */
package org.belrario.proxy.http.client.curl;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.net.InetAddress;
import java.net.URL;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.NetworkConfig;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.rhino.runtime.ExecutorDelegate;
import org.belrario.proxy.rule.RequestRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class RequestScriptExecutor implements ExecutorDelegate<RequestGlobalObject>, Logger {
    @NotNull final GlimmerGlobals globals;
    @NotNull final CurlBase curlBase;
    @Nullable InetAddress clientAddr;
    @NotNull final RequestRule rule;
    @NotNull final FatRef<NetworkConfig> networkConfigRef;
    ResultData rd;


    RequestScriptExecutor(@NotNull CurlBase cb, @Nullable InetAddress clientAddr, @NotNull RequestRule rule) {
	this.globals = cb.globals;
	this.curlBase = cb;
	this.clientAddr = clientAddr;
	this.rule = rule;
	// A rule without a script fails here, before the runtime cache is reached.
	if (rule.js == null) throw new NullPointerException();
	// The script works on this reference, so it can swap in another NetworkConfig, which
	// executionDone copies back.
	this.networkConfigRef = new FatRef<NetworkConfig>(cb.networkConfig);
	try {
	    if (globals.debugFilters && globals.debugVerbose)
		ln("Executes: " + rule.toString() + "\n" + rule.js);
	    globals.rhinoRuntimeCache.execute(this, rule.runtimeId, rule.js, rule.toString());
	}
	catch (Throwable ex) {
	    ln("Request script failed with exception: " + ExceptionUtils.getExMsg(ex));
	    ln("   " + ex.getClass().getName());
	    ln("   filter: " + rule.filterName);
	    if (ex instanceof RhinoException) {
		RhinoException rex = (RhinoException) ex;
		ln("  line " + rex.lineNumber() + ", col " + rex.columnNumber());
		}
	    ln("   " + rule.toString());
	    // Other exceptions always get a stack trace; script errors get one only in verbose filter
	    // debugging.
	    if (!(ex instanceof RhinoException) || globals.debugFilters && globals.debugVerbose)
		ln(ExceptionUtils.getStackTraceAsString(ex));
	    Throwable e;
	    // Logs the first NullPointerException in the cause chain, so its origin shows even when it
	    // is wrapped.
	    for (e = ex; e != null; e = e.getCause())
		if (e instanceof NullPointerException) {
		    ln(ExceptionUtils.getStackTraceAsString(e));
		    break;
		    }
	    }
	}


    @NotNull
    public RequestGlobalObject create(@NotNull ScriptableObject scope, @NotNull Scriptable defaultPrototype) throws Exception {
	return new RequestGlobalObject(globals, scope, defaultPrototype);
	}

    
    public void prepare(@NotNull RequestGlobalObject callback, @NotNull Context ctx) throws Exception {
	callback.prepareRequestObject(ctx, curlBase, clientAddr, curlBase.method, curlBase.url, curlBase.requestHeaders, networkConfigRef);
	}


    public void executionDone(@NotNull RequestGlobalObject globalObject) throws Exception {
	// Copied back unconditionally, unlike the request fields below.
	curlBase.networkConfig = networkConfigRef.get();
	if (globalObject.request != null) {
	    String method = globalObject.request.method;
	    if (method != null)
		curlBase.method = method;
	    URL url = globalObject.request.url;
	    if (url != null)
		curlBase.url = url;
	    HeadersMapObject headers = globalObject.request.headers;
	    // Script headers replace the whole request header set.
	    if (headers != null)
		curlBase.requestHeaders = headers.extract(200, "OK");
	    }
	// May be null when the script set no result.
	rd = globalObject.getOptResultData();
	}


    public void ln(@Nullable String line) {
	curlBase.ln(line);
	}

    }
