/*
 * Small replacement for the JmDNS fork the app was built with, which no registry serves: only the
 * members the discovery plugins call.
 */
package javax.jmdns;

public interface ServiceListener {
	void serviceAdded(ServiceEvent event);

	void serviceRemoved(ServiceEvent event);

	void serviceResolved(ServiceEvent event);
}
