/*
 * Exercises DeviceDiscoveryPlugin's getDeviceList for the search kinds the tests use: kind 0
 * broadcasts "?" over UDP to port 40961 and collects replies, kind 2 listens on port 8181 for
 * announcements, and kind 3 runs an mDNS search for the GDC service type. Local sockets play the
 * devices, and system properties point broadcast and mDNS traffic at 127.0.0.1. The tests also
 * cover stopDiscovery, and check that failed searches release the Wi-Fi multicast lock.
 */
package com.ralletor.cinemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DeviceDiscoveryPluginTest extends CineMateHost {
	@Test
	public void barcoSearchesGiveEachReplyExactlyThenDone() throws Exception {
		System.setProperty("cinemate.broadcast.address", "127.0.0.1");
		try (DatagramSocket projector = new DatagramSocket(new InetSocketAddress("127.0.0.1", 40961))) {
			// A ten-second read limit makes a missing request fail the test instead of hanging it.
			projector.setSoTimeout(10000);
			DatagramPacket request = new DatagramPacket(new byte[16], 16);
			String first = call("DeviceDiscoveryPlugin", "getDeviceList", "[0]");
			projector.receive(request);
			assertEquals("?", new String(request.getData(), 0, request.getLength(), "UTF-8"));
			// Each reply holds two fields separated by a NUL, and the results show the NUL turned
			// into a space: "PROJ-ONE\0DP2K-32B" becomes "PROJ-ONE DP2K-32B".
			for (String reply : new String[] {"PROJ-ONE\0DP2K-32B", "P2\0X"}) {
				// reply.length() matches the byte count only because these replies are ASCII.
				projector.send(new DatagramPacket(reply.getBytes("UTF-8"), reply.length(), request.getSocketAddress()));
			}
			// No stop is called, so Done can only come from the search timing out on its own.
			await(first, DONE);
			// NO_RESULT comes first, then one result per reply in the order they arrived, then
			// Done, which closes the callback.
			assertEquals(Arrays.asList("NO_RESULT, kept open", "OK \"PROJ-ONE DP2K-32B\", kept open",
					"OK \"P2 X\", kept open", DONE), results(first));

			// A second search after the first one timed out ends with "Done" too.
			String second = call("DeviceDiscoveryPlugin", "getDeviceList", "[1]");
			await(second, DONE);
		}
	}

	@Test
	public void doremiSearchGivesAnnouncementWithSenderAddress() throws Exception {
		String search = call("DeviceDiscoveryPlugin", "getDeviceList", "[2]");
		try (DatagramSocket server = new DatagramSocket()) {
			byte[] announcement = "DCP2000\0IMB".getBytes("UTF-8");
			// The announcement is resent every 100 ms, up to 40 times (four seconds), until a
			// result follows the first NO_RESULT, because the plugin may not be listening yet when
			// the first packet goes out.
			for (int i = 0; i < 40 && results(search).size() < 2; i++) {
				server.send(new DatagramPacket(announcement, announcement.length, InetAddress.getByName("127.0.0.1"), 8181));
				Thread.sleep(100);
			}
		}
		await(search, "OK \"DCP2000IMB ip-address=127.0.0.1\", kept open");
		await(search, DONE);
	}

	@Test
	public void stopDiscoveryEndsUdpSearch() throws Exception {
		System.setProperty("cinemate.broadcast.address", "127.0.0.1");
		call("DeviceDiscoveryPlugin", "getDeviceList", "[0]");
		// Polls for up to five seconds until the stop task is scheduled, so that the socket read
		// next has been set.
		for (int i = 0; i < 100 && DeviceDiscoveryPlugin.stopDiscoveryTask == null; i++) {
			Thread.sleep(50);
		}
		DatagramSocket socket = DeviceDiscoveryPlugin.discoverySocket;
		String stop = call("DeviceDiscoveryPlugin", "stopDiscovery", "[]");
		// Stopping closes the socket and clears the task at once, and the stop call's own callback
		// gets no result.
		assertTrue(socket.isClosed());
		assertNull(DeviceDiscoveryPlugin.stopDiscoveryTask);
		assertEquals(Collections.emptyList(), results(stop));
	}

	@Test
	public void gdcSearchGivesEachServiceOnceThenDoneOnStop() throws Exception {
		MdnsResponder responder = new MdnsResponder("_gdcimb._tcp.local.", "gdc01", "gdc02");
		String search = call("DeviceDiscoveryPlugin", "getDeviceList", "[3]");
		// Three answered queries mean three rounds, so a service that was reported more than once
		// would show up below.
		responder.awaitAnswered(3);
		String stop = call("DeviceDiscoveryPlugin", "stopDiscovery", "[]");
		await(stop, DONE);
		responder.socket.close();
		// Although several rounds were answered, each service appears only once, and Done goes to
		// the stop call rather than to the search.
		assertEquals(Arrays.asList("NO_RESULT, kept open", "OK \"hostname=gdc01 ip-address=127.0.1.1\", kept open",
				"OK \"hostname=gdc02 ip-address=127.0.1.2\", kept open"), results(search));
	}

	@Test
	public void earlierGdcSearchEndingLeavesNewerOneRunning() throws Exception {
		assertEarlierSearchLeavesNewerRunning(DeviceDiscoveryPlugin.GDC_SERVER_TYPE, () -> DeviceDiscoveryPlugin.jmdns,
				"DeviceDiscoveryPlugin", "getDeviceList", "[3]");
	}

	@Test
	public void failedSearchesReleaseTheMulticastLock() throws Exception {
		// Another program holds the Doremi port without sharing it, so no multicast socket is made.
		try (DatagramSocket taken = new DatagramSocket(8181)) {
			// With port 8181 held by a plain socket, the Doremi search must fail and close with
			// the network error.
			String doremi = call("DeviceDiscoveryPlugin", "getDeviceList", "[2]");
			await(doremi, "ERROR \"Network unavailable. Kindly connect the device to a data network.\", closed");
		}
		// No mDNS question can be sent.
		System.setProperty("jmdns.address", "127.0.0.1");
		System.setProperty("jmdns.port", "0");
		// Even with the question unsendable, the GDC search still ends with Done.
		await(call("DeviceDiscoveryPlugin", "getDeviceList", "[3]"), DONE);
		// Neither failed search may leave a Wi-Fi multicast lock held.
		assertEquals(0, shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}
}
