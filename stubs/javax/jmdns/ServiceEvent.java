/*
 * Small replacement for the JmDNS fork the app was built with, which no registry serves: only the
 * members the discovery plugins call.
 */
package javax.jmdns;

public class ServiceEvent {
	private final ServiceInfo info;

	ServiceEvent(ServiceInfo info) {
		this.info = info;
	}

	public String getName() {
		return info.name;
	}

	public String getType() {
		return info.type;
	}

	public ServiceInfo getInfo() {
		return info;
	}
}
