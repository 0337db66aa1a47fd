/*
 * Tests the session lifecycle: createSession is expected to fail with the licence code; a session
 * from Pki.session answers until releaseSession, after which calls fail with the session code; and
 * a kit with no session is expected to reject bad arguments with codes -1000 to -1003.
 */
package com.lorvatix.certappkit;

import static com.lorvatix.certappkit.Pki.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionTest
{
	@Test
	void createSessionIsRefusedByTheLicence()
	{
		assertFails(String.valueOf(NativeStandIn.ERR_LICENSE), () -> new CertAppKit().createSession("CertAppKit.lic"));
	}

	@Test
	void aSessionBehindTheLicenceRunsThroughTheBridgeUntilReleased() throws Exception
	{
		CertAppKit kit = Pki.session();
		assertEquals(0, kit.getUseCertsCount(true));
		kit.releaseSession();
		assertFails(String.valueOf(NativeStandIn.ERR_SESSION), () -> kit.getUseCertsCount(true));
	}

	@Test
	void certAppKitChecksItsArgumentsBeforeTheNativeCall()
	{
		CertAppKit kit = new CertAppKit();
		// A digest OID passed with type 0 is expected to fail with -1000.
		assertFails("-1000", () -> kit.setAlgorithm(0, "1.2.840.113549.2.2"));
		assertFails("-1002", () -> kit.selectSignCerts(null, false));
		assertFails("-1003", () -> kit.addUseCertByFile(true, "no-such-file.pfx", Pki.PWD));
		assertFails("-1001", () -> kit.getCertValidDateFrom("no certificate"));
	}
}
