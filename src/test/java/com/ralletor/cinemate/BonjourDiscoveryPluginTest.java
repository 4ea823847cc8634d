/*
 * Checks that BonjourDiscoveryPlugin's browse reports each mDNS service a local responder
 * announces, and that ending an earlier browse leaves a newer one running.
 */
package com.ralletor.cinemate;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BonjourDiscoveryPluginTest extends CineMateHost {
	@Test
	public void browseGivesEachServiceThenDoneOnStop() throws Exception {
		MdnsResponder responder = new MdnsResponder("_http._tcp.local.", "printer", "nas");
		String browse = call("BonjourDiscoveryPlugin", "browse", "[\"_http._tcp.\", \"local\"]");
		responder.awaitAnswered(3);
		String stop = call("BonjourDiscoveryPlugin", "stopDiscovery", "[]");
		await(stop, DONE);
		responder.socket.close();
		// Each service appears once, with host i at 127.0.1.i, and Done goes to the stop call
		// rather than to the browse callback.
		assertEquals(Arrays.asList("NO_RESULT, kept open", "OK \"hostname=printer ip-address=127.0.1.1\", kept open",
				"OK \"hostname=nas ip-address=127.0.1.2\", kept open"), results(browse));
	}

	@Test
	public void earlierBrowseEndingLeavesNewerOneRunning() throws Exception {
		assertEarlierSearchLeavesNewerRunning("_http._tcp.local.", () -> BonjourDiscoveryPlugin.jmdns,
				"BonjourDiscoveryPlugin", "browse", "[\"_http._tcp.\", \"local\"]");
	}
}
