/*
 * Small replacement for the JmDNS fork the app was built with, which no registry serves: only the
 * members the discovery plugins call. One service found by an mDNS search.
 */
package javax.jmdns;

import java.net.InetAddress;

public class ServiceInfo {
	final String type;
	final String name;
	private final String server;
	private final int port;
	private final InetAddress address;

	ServiceInfo(String type, String name, String server, int port, InetAddress address) {
		this.type = type;
		this.name = name;
		this.server = server;
		this.port = port;
		this.address = address;
	}

	/** The SRV record's target, e.g. "gdc01.local.". */
	public String getServer() {
		return server;
	}

	public String getHostAddress() {
		return address.getHostAddress();
	}

	@Override
	public String toString() {
		return name + "." + type + " at " + server + ":" + port + " (" + getHostAddress() + ")";
	}
}
