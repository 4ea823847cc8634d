/*
 * Small replacement for the JmDNS fork the app was built with, which no registry serves: only the
 * members the discovery plugins call. It asks real mDNS questions from a socket of its own (so
 * responders answer it by unicast) and hands the DNS message format on to dnsjava. The questions
 * go to the address and port of the system properties jmdns.address and jmdns.port.
 */
package javax.jmdns;

import com.ralletor.cinemate.IServiceInfoDetectedCallBack;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class JmDNS implements Closeable {
	/** How long one round waits for answers before asking again. */
	private static final long ROUND_MILLIS = 1000;

	private final DatagramSocket socket = new DatagramSocket();
	private final InetAddress group = InetAddress.getByName(System.getProperty("jmdns.address", "224.0.0.251"));
	private final int port = Integer.getInteger("jmdns.port", 5353);
	private final Map<String, List<ServiceListener>> listeners = new ConcurrentHashMap<String, List<ServiceListener>>();
	private final Map<String, Boolean> needToWaitForInfos = new ConcurrentHashMap<String, Boolean>();

	private JmDNS() throws IOException {
	}

	public static JmDNS create() throws IOException {
		return new JmDNS();
	}

	public void addServiceListener(String type, ServiceListener listener) {
		listeners.putIfAbsent(type, new CopyOnWriteArrayList<ServiceListener>());
		listeners.get(type).add(listener);
	}

	public void removeServiceListener(String type, ServiceListener listener) {
		if (listeners.containsKey(type)) {
			listeners.get(type).remove(listener);
		}
	}

	public void set_needToWaitForInfos(String type, boolean needToWait) {
		needToWaitForInfos.put(type, needToWait);
	}

	/**
	 * Asks for the type's services round after round, until the timeout passes, waiting is turned
	 * off for the type or this instance is closed. After each round the services newly found
	 * (PTR, SRV and address all known) go to the callback, and to the type's listeners.
	 */
	public void list(String type, long timeout, IServiceInfoDetectedCallBack callBack) throws IOException {
		needToWaitForInfos.put(type, true);
		Name typeName = Name.fromString(type);
		Set<Name> instances = new LinkedHashSet<Name>();
		Map<Name, SRVRecord> servers = new HashMap<Name, SRVRecord>();
		Map<Name, InetAddress> addresses = new HashMap<Name, InetAddress>();
		Set<Name> reported = new HashSet<Name>();
		byte[] buffer = new byte[9000];
		long end = System.currentTimeMillis() + timeout;
		try {
			while (needToWaitForInfos.get(type) && System.currentTimeMillis() < end) {
				Message query = Message.newQuery(Record.newRecord(typeName, Type.PTR, DClass.IN));
				for (Name instance : instances) {
					if (!servers.containsKey(instance)) {
						query.addRecord(Record.newRecord(instance, Type.SRV, DClass.IN), Section.QUESTION);
					}
				}
				for (SRVRecord srv : servers.values()) {
					if (!addresses.containsKey(srv.getTarget())) {
						query.addRecord(Record.newRecord(srv.getTarget(), Type.A, DClass.IN), Section.QUESTION);
					}
				}
				byte[] wire = query.toWire();
				socket.send(new DatagramPacket(wire, wire.length, group, port));

				long roundEnd = Math.min(end, System.currentTimeMillis() + ROUND_MILLIS);
				for (long left = roundEnd - System.currentTimeMillis(); left > 0; left = roundEnd - System.currentTimeMillis()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.setSoTimeout((int) left);
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						break;
					}
					Message answer;
					try {
						answer = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
					} catch (IOException e) {
						continue;
					}
					List<Record> records = new ArrayList<Record>(answer.getSection(Section.ANSWER));
					records.addAll(answer.getSection(Section.ADDITIONAL));
					for (Record record : records) {
						if (record instanceof PTRRecord && record.getName().equals(typeName)) {
							instances.add(((PTRRecord) record).getTarget());
						} else if (record instanceof SRVRecord) {
							servers.put(record.getName(), (SRVRecord) record);
						} else if (record instanceof ARecord) {
							addresses.put(record.getName(), ((ARecord) record).getAddress());
						}
					}
				}

				List<ServiceInfo> found = new ArrayList<ServiceInfo>();
				for (Name instance : instances) {
					SRVRecord srv = servers.get(instance);
					if (srv != null && addresses.containsKey(srv.getTarget()) && reported.add(instance)) {
						ServiceInfo info = new ServiceInfo(type, instance.getLabelString(0),
								srv.getTarget().toString(), srv.getPort(), addresses.get(srv.getTarget()));
						found.add(info);
						for (ServiceListener listener : listeners.getOrDefault(type, new ArrayList<ServiceListener>())) {
							listener.serviceAdded(new ServiceEvent(info));
							listener.serviceResolved(new ServiceEvent(info));
						}
					}
				}
				callBack.detected(found.toArray(new ServiceInfo[0]));
			}
		} catch (IOException e) {
			// Closing the socket ends a listing that is waiting for answers.
			if (!socket.isClosed()) {
				throw e;
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
