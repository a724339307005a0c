/*
 * Parsed description of which DNS servers to use, or the shared NATIVE_RESOLVER when none are
 * given. decode splits the text into a server list and rebuilds it as one canonical string. The
 * constructor is private, so decode and NATIVE_RESOLVER are the only sources of instances.
 * Equality, hashing and ordering use only javascriptText, which DnsResolver uses as its cache key.
 */
package org.belrario.proxy.globals.network.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DnsResolverConfig implements Comparable<DnsResolverConfig> {

	public final boolean isNativeResolver;
	@NotNull
	public final List<String> serverList;
	@NotNull
	public final String javascriptText;
	@NotNull
	public final String description;
	@NotNull
	public static final DnsResolverConfig NATIVE_RESOLVER = new DnsResolverConfig(true, Collections.emptyList(), "", "native Mac OS X resolver");

	@NotNull
	public static DnsResolverConfig decode(@Nullable String resolverServerConfig) {
		if (resolverServerConfig == null) {
			return NATIVE_RESOLVER;
		}
		resolverServerConfig = resolverServerConfig.trim();
		if (resolverServerConfig.length() == 0) {
			return NATIVE_RESOLVER;
		}

		List<String> serverList = new ArrayList<>();

		// Commas, semicolons, spaces, newlines and tabs all separate servers. So "a;b  c" and "a,
		// b,c" both give the list [a, b, c] and the text "a, b, c", and so equal configs.
		StringTokenizer tokens = new StringTokenizer(resolverServerConfig, ",; \n\t");
		StringBuilder txt = new StringBuilder(resolverServerConfig.length() + 5);
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();
			if (token.length() > 0) {
				serverList.add(token);
				if (txt.length() > 0) {
					txt.append(", ");
				}
				txt.append(token);
			}
		}
		// Input made only of separators, such as ";,", falls back to the native resolver.
		if (serverList.isEmpty()) {
			return NATIVE_RESOLVER;
		}

		serverList = Collections.unmodifiableList(serverList);

		String desc = txt.toString();

		// javascriptText and description are the same text.

		return new DnsResolverConfig(false, serverList, desc, desc);
	}


	private DnsResolverConfig(boolean isNativeResolver, @NotNull List<String> serverList, @NotNull String javascriptText, @NotNull String description) {
		this.isNativeResolver = isNativeResolver;
		this.serverList = serverList;
		this.javascriptText = javascriptText;
		this.description = description;
	}


	@Override
	public boolean equals(Object other) {
		return (other instanceof DnsResolverConfig) && this.javascriptText.equals(((DnsResolverConfig)other).javascriptText);
	}

	@Override
	public int hashCode() {
		return this.javascriptText.hashCode();
	}

	@Override
	public int compareTo(@NotNull DnsResolverConfig other) {
		return this.javascriptText.compareTo(other.javascriptText);
	}
}
