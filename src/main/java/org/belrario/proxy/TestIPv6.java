/*
 * Command-line check of whether this JVM can resolve and reach a host over IPv6. main prints the
 * address-preference properties and JVM details. It then runs testHost on each argument, or on one
 * built-in test host when none is given. testHost resolves the name, prints the address class and
 * raw bytes, connects on port 80 and prints the local endpoint.
 */
package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.HexUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestIPv6 {


	public static void main(String[] args) {
		System.err.println("preferIPv4 = "+getPrefer("java.net.preferIPv4Stack")+", preferIPv6 = "+getPrefer("java.net.preferIPv6Addresses"));
		System.err.println("java.version = "+System.getProperty("java.version"));
		System.err.println("os.version = "+System.getProperty("os.version"));
		System.err.println(System.getProperty("sun.arch.data.model")+"-bit jvm.");
		if (args.length == 0) testHost("ipv6.test-ipv6.gremlin.ca");
		for (String s: args) {
			if (args.length > 1) {
				System.err.println("---------------------------------------------------------");
			}
			testHost(s);
		}
	}

	private static void testHost(String hostname) {
		// Every Throwable is caught and printed here, so one failing host does not stop main from
		// testing the remaining arguments.
		try {
			System.err.println("Tests IPv6");

			InetAddress addr = InetAddress.getByName(hostname);
			System.err.println("Got " + addr.getClass().getSimpleName() + ": " + addr);
			System.err.println("as bytes: " + HexUtils.toLcHex(addr.getAddress()));

			InetSocketAddress dst = new InetSocketAddress(addr, 80);
			System.err.println("InetSocketAddress: " + dst);

			Socket skt = new Socket();

			System.err.println("Got socket.");

			skt.connect(dst);

			System.err.println("Got connection.");
			System.err.println("Local port " + skt.getLocalPort() + " at " + skt.getLocalAddress());

			skt.close();

			System.err.println("All Done.");
		} catch (Throwable ex) {
			System.err.println("Got exception: " + ExceptionUtils.getExMsg(ex));
			ex.printStackTrace();
		}
	}

	private static String getPrefer(String name) {
		String s = System.getProperty(name);
		// A property that is unset or empty prints as "False".
		return s != null && !s.isEmpty() ? s : "False";
	}
}
