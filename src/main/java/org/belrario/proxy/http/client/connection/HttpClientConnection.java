/*
 * Opens a TCP connection for a cache key and runs one HttpTransaction on it at a time, for as long
 * as keep-alive allows. The constructor resolves the hostname, then tries the addresses in turn,
 * starting at the index that last worked, and keeps the socket and its streams. makeTransaction
 * hands out a transaction, and the transaction reports back through transactionDone and
 * disableReuse. Those two methods set the reuse deadline and flag that isReusable and
 * makeTransaction check. getState reads the running transaction, or else the shared connection
 * state text.
 */
package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.http.client.cache.HttpClientCacheKey;
import org.belrario.proxy.http.client.stream.RequestData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpClientConnection implements Logger {
	// --------------------------------------------------------------------------
	// variables
	//

	@NotNull
	public final DnsResolver dnsResolver;
	
	/**
	 * Together with dnsResolver, names the host, port and DNS config that resolveHostname and
	 * connect use.
	 */
	@NotNull
	public final HttpClientCacheKey connKey;

	@NotNull
	public final Socket skt;
	
	@NotNull
	public final BufferedInputStream is;
	
	@NotNull
	public final OutputStream os;
		
	@NotNull 
	private Logger logger;
	
	@NotNull
	protected FatRef<Boolean> debugHttpClient;

	@Nullable
	protected HttpTransaction transaction;
		// non-null while a transaction is running on this connection.
	
	private long maxAllowedReuseTime;
	
	/**
	 * Once cleared by disableReuse it is never set again, so the connection stays unusable for new
	 * transactions.
	 */
	private boolean reuseAllowed;
	
	/**
	 * Counts transactions started on this connection and numbers them in debug messages.
	 */
	protected int transactionCount;

	/**
	 * Debug flag read once per transaction in makeTransaction, so one transaction's start and done
	 * messages agree even if the shared flag changes.
	 */
	protected boolean debugHttpTransaction;

	/**
	 * Set only after a successful connect and cleared by forcedSocketClose; finalize warns if it
	 * is still true.
	 */
	private boolean hasOpenSocket;
	
	/**
	 * Status text shared with HttpSocketConnector, shown by getState whenever no transaction is
	 * running.
	 */
	final FatRef<String> connectionStateDescRef = new FatRef<>("initalizing");
	
	// --------------------------------------------------------------------------
	// public methods
	//

	public HttpClientConnection(@NotNull DnsResolver dnsResolver , @NotNull HttpClientCacheKey connKey,
			boolean useCONNECT, @NotNull Logger logger,
			@NotNull FatRef<Integer> ipAddressIndex, @NotNull FatRef<Boolean> debugHttpClient
			) throws Exception  {
		
		maxAllowedReuseTime = Long.MAX_VALUE;
		
		this.debugHttpClient = debugHttpClient;
		
		// These fields must be set before resolveHostname and connect run, because both read them.
		this.dnsResolver = dnsResolver;
		this.connKey = connKey;
		this.logger = logger;
		
		InetAddress[] hostAddresses = resolveHostname();
		HttpSocketConnector hsc = this.connect(hostAddresses, ipAddressIndex, useCONNECT);
		
		// now we have a connected socket.
		this.hasOpenSocket = true;

		this.skt = hsc.skt;
		this.is = hsc.is;
		this.os = hsc.os;

		this.reuseAllowed = true;
	}
	
	private HttpSocketConnector connect(@NotNull InetAddress[] hostAddresses, @NotNull FatRef<Integer> ipAddressIndex, boolean useCONNECT) throws Exception {
		// note that in case of an exception, the hasOpenSocket stays false.
		HttpSocketConnector hsc;
		boolean debugFlag = this.debugHttpClient.get();
		// A negative stored index is clamped to 0, and one past the end wraps to 0 inside the
		// loop.
		int idx = Math.max(0, ipAddressIndex.get());
			// pick up the index that was last working
		
		for( int i=0; ; ) {
			if (idx >= hostAddresses.length) {
				idx = 0;
			}
			
			InetAddress iaddr = hostAddresses[idx];

			String debugAddressDesc = connKey.tcpHost.hostname + ":" + connKey.tcpHost.port 
					+ " using " + iaddr.getHostAddress() + " [" + (idx+1) + "/" + hostAddresses.length + "]"; 
			
			try {
				// The first pass over the addresses uses short timeouts and later passes use long
				// ones. With 2 addresses, attempts i=0,1 are short and i=2,3,4 are long; the
				// failure at i=4 is rethrown, so there are 2n+1 attempts in all.
				boolean longTimeout = (i >= hostAddresses.length); 
				hsc = new HttpSocketConnector(this, iaddr, this.connKey, useCONNECT, longTimeout, debugAddressDesc, connectionStateDescRef, debugFlag);
				// Remembers the working address so the next connection tries it first.
				ipAddressIndex.set(idx);
				return hsc;
			}
			catch( Exception ex) {
				if (i == 2*hostAddresses.length) 
					throw ex;
				if (debugFlag) ln( "Failed to connect to " + debugAddressDesc + " due to " + ExceptionUtils.getExMsg(ex));
			}
			i++;
			idx++;
		}
	}
	
	@Override 
	protected void finalize() throws Throwable {
		if (this.hasOpenSocket) {
			ln("HttpClientConnection finalized with non-closed socket!");
		}
		super.finalize();
	}
	
	private InetAddress[] resolveHostname() throws Exception {
	    long st0 = System.currentTimeMillis();		
		boolean debugFlag = debugHttpClient.get();
		connectionStateDescRef.set("resolving " + connKey.tcpHost.hostname);
		
		InetAddress[] addrArray = null;
		try {
			addrArray = dnsResolver.getAllByName(connKey.dnsConfig, connKey.tcpHost.hostname);
		}
		catch( Exception ex) {
			if ( debugFlag) 
				ln( "DNS lookup failed (" + connKey.tcpHost.hostname + "): " + ExceptionUtils.getExMsg(ex));
			throw ex;
		}
		finally {
			// Only lookups slower than 2 ms are logged; after a failed lookup addrArray is still
			// null, so no addresses are listed.
			if (debugFlag ) {
				long dur = System.currentTimeMillis() - st0;
				if (dur >  2) {
					StringBuilder sb = new StringBuilder(50);
					sb.append("DNS lookup time = ").append(dur).append(" msecs");
					sb.append(" for ").append( connKey.tcpHost.hostname);
					if (addrArray != null) {
						for (int i = 0; i < addrArray.length; i++) {
							sb.append( ", [" ).append(i).append("] = ").append(addrArray[i].getHostAddress());
						}
					}
					ln( sb.toString());
				}
			}
		}

		
		if (addrArray == null || addrArray.length == 0 ) {
			// an empty lookup result is reported as an unknown host.
			throw new UnknownHostException("Invalid address array returned from getAllByName.");
		}
		return addrArray;
	}
	
	public HttpTransaction makeTransaction(@NotNull RequestData requestData) throws KeepAliveException {
		if (this.transaction != null) {
			throw new KeepAliveException("HttpConnection is not reusable: has already transaction");
		}
		// A deadline of 0 or one already past makes the next call fail, so the caller must open a
		// new connection.
		if ( maxAllowedReuseTime < System.currentTimeMillis()) {
			// maxAllowedReuseTime is Long.MAX_VALUE until the first transaction is done.
			throw new KeepAliveException("HttpConnection is not reusable: too long idle time");
		}
		transactionCount++;
		this.debugHttpTransaction = debugHttpClient.get();
		if (debugHttpTransaction) {
			ln("Transaction-"+transactionCount + " started");
		}
		this.transaction = new HttpTransaction(this, requestData, this, debugHttpTransaction );
		return this.transaction;
	}

	/**
	 * Reusable only while reuse is still allowed, no transaction is running and the deadline has
	 * not passed.
	 */
	public boolean isReusable() {		
		long now = System.currentTimeMillis();
		boolean tooOld = maxAllowedReuseTime < now;
		
		return reuseAllowed && this.transaction == null && !tooOld;
	}


	// --------------------------------------------------------------------------
	// HttpTransaction callbacks
	// 
	
	void transactionDone( long maxAllowedReuseTime) {
		this.maxAllowedReuseTime = maxAllowedReuseTime;
		transaction = null;
		
		if ( debugHttpTransaction) {
			String s = "Transaction-" + transactionCount + " done.";
			// The remaining time is shown in seconds: a deadline 5000 ms ahead prints 5.0 secs.
			if (maxAllowedReuseTime > 0 && reuseAllowed) {
				long now = System.currentTimeMillis();
				s += " Connection is reusable for next " + ((maxAllowedReuseTime - now)/1000.0) + " secs.";
			}
			ln( s);
		}
		
		if (reuseAllowed) connectionStateDescRef.set("In keep-alive.");
		else              connectionStateDescRef.set("Dead, not reusable.");
	}
	
	void disableReuse(String why) {
		// Only the first call logs its reason; later calls return without doing anything.
		if (!reuseAllowed) return;
		reuseAllowed = false;
		if (debugHttpClient.get()) { 
			ln( "Disables reuse: " + why);
		}
	}
	
	// --------------------------------------------------------------------------
	// administration hook
	// 
	
	/**
	 * Closes the socket regardless of any running transaction.
	 */
	public void forcedSocketClose() {
		if (debugHttpClient.get() && !skt.isClosed() ) {
			ln( "Closing connection");
		}
		
		try {
			// Cleared before close, so finalize stays quiet even if close throws.
			hasOpenSocket = false;
			skt.close();
		}
		catch( Exception ex) {
			System.err.println( "Got exception while closing http socket: " + ExceptionUtils.getExMsg(ex));
		}
	}

	public String getState() {
		String state;
		// The field is read once, so the checks and reads below use the same transaction even if
		// transactionDone clears the field meanwhile.
		HttpTransaction t = transaction;
		if (t != null && !t.isDone) {
			boolean isSendingRequest = t.hasStartedSendingRequest && !t.hasCompletedSendingRequest.get();
			
			long secs = (System.currentTimeMillis() - t.transactionStartTime) / 1000;
			// Elapsed time is shown as minutes:seconds: 75 seconds gives 01:15, followed by the
			// optional sending note, the state text and the URL.
			state = String.format( "%02d:%02d %s%s. %s" 
					, secs / 60, secs % 60 
					, isSendingRequest ? "Sending request. " : ""
					, t.transactionStateDescRef.get(), t.requestData.url);
		}
		else {
			state = connectionStateDescRef.get();
		}
		if (!reuseAllowed) { 
			state += ", no keep-alive." ;
		}
		return state;
	}

	@Override
	public void ln(@Nullable String s) {
		// Every message from this class goes through the logger passed to the constructor.
		logger.ln(s);
	}

	
	
}
