/*
 * Immutable host and port pair whose identity is the "hostname:port" text built once in the
 * constructor. equals, hashCode and compareTo all use that text, so they agree with each other and
 * are case-sensitive on the host.
 */
package org.belrario.proxy.globals.network;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HostnamePort implements Comparable<HostnamePort> {

	@NotNull
	public final String hostname;
	public final int port;

	@NotNull
	public final String hostnamePort;


	public HostnamePort(@NotNull String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
		this.hostnamePort = this.hostname + ":" + this.port;
	}

	public static HostnamePort parse(@Nullable String hostnamePortStr) throws Exception {
		if (hostnamePortStr == null) {
			return null;
		}
		hostnamePortStr = hostnamePortStr.trim();
		if (hostnamePortStr.length() == 0) {
			return null;
		}

		int i = hostnamePortStr.indexOf(':');
		int port;
		if ((i < 0) || (i == hostnamePortStr.length() - 1)) {
			port = 80;
		} else {
			port = Integer.parseInt(hostnamePortStr.substring(i + 1));
		}
		// Ports outside 1..65535, such as 0 or 70000, are rejected.
		if ((port <= 0) || (port > 65535)) {
			throw new Exception("Invalid port number = " + port);
		}
		String hostname;
		if (i < 0) {
			hostname = hostnamePortStr;
		} else {
			if (i == 0) {
				hostname = "127.0.0.1";
			} else {
				hostname = hostnamePortStr.substring(0, i);
			}
		}
		return new HostnamePort(hostname, port);
	}

	public static boolean equals(@Nullable HostnamePort a, @Nullable HostnamePort b) {
		return a == null ?
				b == null :
					a.equals(b);
	}


	@Override
	public boolean equals(Object other) {
		return (other instanceof HostnamePort) &&
				this.hostnamePort.equals(((HostnamePort)other).hostnamePort);
	}

	@Override
	public int hashCode() {
		return hostnamePort.hashCode();
	}


	@Override
	public int compareTo(@NotNull HostnamePort other) {
		return this.hostnamePort.compareTo(other.hostnamePort);
	}

	@Override
	public String toString() {
		return "HostnamePort{" + hostnamePort + '}';
	}
}
