package com.ralletor.cinemate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A peer on 127.0.0.1 that answers PTR queries for one service type with the services of the
 * given hosts (host i at 127.0.1.i), and counts the queries it answered.
 */
class MdnsResponder extends Thread {
	final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
	volatile int answered = 0;
	private final Name type;
	private final String[] hosts;

	MdnsResponder(String type, String... hosts) throws Exception {
		this.type = Name.fromString(type);
		this.hosts = hosts;
		System.setProperty("jmdns.address", "127.0.0.1");
		System.setProperty("jmdns.port", String.valueOf(socket.getLocalPort()));
		start();
	}

	/** Waits up to five seconds until the given number of queries have been answered. */
	void awaitAnswered(int count) throws InterruptedException {
		for (int i = 0; i < 100 && answered < count; i++) {
			Thread.sleep(50);
		}
	}

	@Override
	public void run() {
		byte[] buffer = new byte[9000];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				Message query = new Message(packet.getData());
				Record question = query.getQuestion();
				if (question.getType() != Type.PTR || !question.getName().equals(type)) {
					continue;
				}
				Message reply = new Message(query.getHeader().getID());
				reply.getHeader().setFlag(Flags.QR);
				for (int i = 0; i < hosts.length; i++) {
					Name instance = Name.fromString(hosts[i] + " service", type);
					Name server = Name.fromString(hosts[i] + ".local.");
					reply.addRecord(new PTRRecord(type, DClass.IN, 120, instance), Section.ANSWER);
					reply.addRecord(new SRVRecord(instance, DClass.IN, 120, 0, 0, 80, server), Section.ADDITIONAL);
					reply.addRecord(new ARecord(server, DClass.IN, 120,
							InetAddress.getByName("127.0.1." + (i + 1))), Section.ADDITIONAL);
				}
				byte[] wire = reply.toWire();
				socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
				answered++;
			}
		} catch (Exception closed) {
			// The test closed the socket.
		}
	}
}
