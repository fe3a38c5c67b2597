/*
 * Runs the HowToUseRDK example against a local XML-RPC server from startStandIn, then against a
 * port where nothing listens. The first output must end with the server version, "false" and
 * "STAGE"; the second must start with an XmlRpcException.
 */
package automic.online.microscope;

import static automic.online.microscope.TestRig.*;
import static org.junit.Assert.*;

import olympus.example.HowToUseRDK;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.RdkStandIn;

public class HowToUseRDKTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void printsVersionWaitAndTargetsOrStackTrace() throws Exception {
		RdkStandIn standIn = startStandIn(temp.getRoot(), "");
		String output = captureOutput(() -> HowToUseRDK.main(new String[] {url(standIn)}));
		standIn.stop();
		assertTrue(output, output.endsWith("RDK stand-in 1.0\nfalse\nSTAGE\n"));
		output = captureOutput(() -> HowToUseRDK.main(new String[] {"http://127.0.0.1:1/xmlrpc"}));
		assertTrue(output, output.startsWith("org.apache.xmlrpc.XmlRpcException"));
	}
}
