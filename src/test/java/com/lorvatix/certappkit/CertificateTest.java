/*
 * Tests the two certificate lists of a session (self and other), which are filled by selecting
 * from the PKCS#12 store that Pki writes, or by adding by subject, by file or by Base64 content.
 * Each test takes a fresh session from Pki.session, so lists never carry over between tests. The
 * tests also cover the store query, deleting by index, parsing fields out of a Base64 certificate,
 * and certVerify with no revocation check (0), a CRL file (1) or an OCSP URL (2). Failures are
 * expected as CertAppKitException with the generic failure code that Pki.assertFails checks.
 */
package com.lorvatix.certappkit;

import static com.lorvatix.certappkit.Pki.assertFails;
import static com.lorvatix.certappkit.Pki.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Test items 1 and 2: the store, selection, the handle's lists, parsing and verification. */
class CertificateTest extends WithPki
{
	@Test
	void selectsOneOrAllMatchingCertificatesIntoTheRightList() throws Exception
	{
		CertAppKit kit = Pki.session();
		kit.addUseCertByContent(false, b64(pki.carol));
		// The first call selects one certificate. The second call has extra spaces in the subject
		// and multiSelect true, and the test expects it to replace the first selection rather than
		// add to it, which gives a count of 2 and not 3.
		kit.selectSignCerts("O=Lorvatix Test", false);
		kit.selectSignCerts("O = Lorvatix  Test", true);
		assertEquals(List.of(b64(pki.alice), b64(pki.bob)), List.of(kit.getCertContent(true, 0), kit.getCertContent(true, 1)));
		assertEquals(2, kit.getUseCertsCount(true));
		// Selecting signing certificates must leave the other list alone, so Carol, added by
		// content, is still its only entry.
		assertEquals(1, kit.getUseCertsCount(false));
		// With spaces ignored, " " matches every certificate entry of the store (root and Carol).
		// With multiSelect false only the first is kept, and it replaces Carol in the other list,
		// so the count stays 1.
		kit.selectEncCerts(" ", false, false);
		assertEquals(b64(pki.root), kit.getCertContent(false, 0));
		assertEquals(1, kit.getUseCertsCount(false));
		assertEquals(2, kit.getUseCertsCount(true));
	}

	@Test
	void addsCertificatesBySubjectFileAndContent() throws Exception
	{
		CertAppKit kit = Pki.session();
		// Adding appends in call order, so the other list is expected to read Carol, Bob, root and
		// the self list Alice, Carol.
		kit.addUseCertBySubject(false, "CN=Carol");
		kit.addUseCertByFile(true, pki.pfx("alice", pki.alice, pki.aliceKey), Pki.PWD);
		// A .cer file needs no password, so " " is passed only to fill the argument.
		kit.addUseCertByFile(false, pki.cer("bob", pki.bob), " ");
		// A PEM text file is expected to load like the DER .cer file.
		kit.addUseCertByFile(false, pki.file("root.pem", "-----BEGIN CERTIFICATE-----\n" + b64(pki.root) + "\n-----END CERTIFICATE-----\n"), " ");
		kit.addUseCertByContent(true, b64(pki.carol));
		assertEquals(b64(pki.carol), kit.getCertContent(false, 0));
		assertEquals(b64(pki.bob), kit.getCertContent(false, 1));
		assertEquals(b64(pki.root), kit.getCertContent(false, 2));
		assertEquals(b64(pki.alice), kit.getCertContent(true, 0));
		assertEquals(b64(pki.carol), kit.getCertContent(true, 1));
	}

	@Test
	void queriesTheStoreBySubject() throws Exception
	{
		// The result is Base64 certificates joined by ";" in no fixed order, hence the Set. Carol
		// is missing because her subject has O=Lorvatix Other.
		String found = Pki.session().getAllCertByDNFilter("O=Lorvatix Test");
		assertEquals(Set.of(b64(pki.root), b64(pki.alice), b64(pki.bob)), Set.of(found.split(";")));
	}

	@Test
	void deletesAndClearsEachListApart() throws Exception
	{
		CertAppKit kit = Pki.session();
		kit.selectSignCerts("O=Lorvatix Test", true);
		kit.addUseCertByContent(true, b64(pki.root));
		kit.addUseCertByContent(false, b64(pki.carol));
		// The self list is Alice, Bob, root here, so deleting index 1 removes Bob and root moves
		// to index 1.
		kit.delUseCert(true, 1);
		assertEquals(2, kit.getUseCertsCount(true));
		assertEquals(b64(pki.alice), kit.getCertContent(true, 0));
		assertEquals(b64(pki.root), kit.getCertContent(true, 1));
		kit.clearUseCerts(true);
		assertEquals(0, kit.getUseCertsCount(true));
		// Clearing the self list must not touch the other list.
		assertEquals(1, kit.getUseCertsCount(false));
	}

	@Test
	void parsesTheCertificate() throws Exception
	{
		CertAppKit kit = Pki.session();
		String alice = b64(pki.alice);
		assertEquals("Alice", kit.getCertCN(alice));
		// The expected DN keeps the certificate's RDN order (C, O, CN) with no spaces after the
		// commas.
		assertEquals("C=CN,O=Lorvatix Test,CN=Alice", kit.getCertDN(alice));
		assertEquals("C=CN,O=Lorvatix Test,CN=Test Root", kit.getCertIssuer(alice));
		// The serial comes back as hex text, so it is parsed with radix 16 before comparing.
		assertEquals(pki.alice.getSerialNumber(), new BigInteger(kit.getCertSN(alice), 16));
		assertEquals(pki.alice.getNotBefore(), kit.getCertValidDateFrom(alice));
		assertEquals(pki.alice.getNotAfter(), kit.getCertValidDateEnd(alice));
	}

	@Test
	void verifiesValidityAndTheChainToATrustedRoot() throws Exception
	{
		CertAppKit kit = Pki.session();
		// Type 0 checks only the validity dates and the chain to the store's self-signed root, so
		// the CRL/OCSP argument is empty.
		assertTrue(kit.certVerify(0, "", b64(pki.alice)));
		KeyPair key = Pki.keyPair();
		// Pki.issue starts validity one day before the given date and ends it 365 days after. A
		// start 400 days ago therefore makes the certificate valid from 401 to 35 days ago, so it
		// has expired.
		X509Certificate expired = Pki.issue("C=CN,CN=Expired", key, pki.root, pki.rootKey.getPrivate(), new Date(System.currentTimeMillis() - 400 * Pki.DAY), false);
		assertFails(() -> kit.certVerify(0, "", b64(expired)));
		KeyPair otherRoot = Pki.keyPair();
		X509Certificate otherRootCert = Pki.issue("C=CN,CN=Other Root", otherRoot, null, otherRoot.getPrivate(), new Date(), true);
		// This certificate is in date but chains to a root that is not in the store, so no trusted
		// path exists.
		X509Certificate untrusted = Pki.issue("C=CN,CN=Untrusted", key, otherRootCert, otherRoot.getPrivate(), new Date(), false);
		assertFails(() -> kit.certVerify(0, "", b64(untrusted)));
	}

	@Test
	void verifyType1ChecksTheCrlFile() throws Exception
	{
		// The CRL is signed with the root's key, which issued Alice and Bob, and lists only Bob's
		// serial. Alice must pass and Bob must fail.
		JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(pki.root, new Date());
		crl.addCRLEntry(pki.bob.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		Path file = dir.resolve("root.crl");
		Files.write(file, crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.rootKey.getPrivate())).getEncoded());
		CertAppKit kit = Pki.session();
		assertTrue(kit.certVerify(1, file.toString(), b64(pki.alice)));
		assertFails(() -> kit.certVerify(1, file.toString(), b64(pki.bob)));
	}

	@Test
	void verifyType2AsksTheOcspResponder() throws Exception
	{
		// Port 0 makes the OS pick a free port, which the URL reads back from getAddress.
		HttpServer responder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		responder.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
				BasicOCSPRespBuilder resp = new JcaBasicOCSPRespBuilder(pki.root.getPublicKey(),
						new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
				// Each requested certificate ID gets a response: revoked when its serial is Bob's,
				// good otherwise.
				for (Req req : new OCSPReq(in.readAllBytes()).getRequestList())
					resp.addResponse(req.getCertID(), req.getCertID().getSerialNumber().equals(pki.bob.getSerialNumber())
							? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
				// The responder certificates are null, so the response carries no signer
				// certificate and has to check out against the issuer's key, which is the root
				// here.
				byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, resp.build(
						new JcaContentSignerBuilder("SHA256withRSA").build(pki.rootKey.getPrivate()), null, new Date())).getEncoded();
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} catch (Exception e) {
				// HttpHandler.handle may throw only IOException, so the checked BouncyCastle
				// exceptions are wrapped.
				throw new IOException(e);
			}
		});
		responder.start();
		try {
			String url = "http://127.0.0.1:" + responder.getAddress().getPort() + "/";
			CertAppKit kit = Pki.session();
			assertTrue(kit.certVerify(2, url, b64(pki.alice)));
			assertFails(() -> kit.certVerify(2, url, b64(pki.bob)));
		} finally {
			// The server is stopped in finally so that a failing assertion does not leave the port
			// bound.
			responder.stop(0);
		}
	}

	@Test
	void failsWhereNoCertificateMatchesAnIndexIsOutOfRangeOrThePasswordIsWrong() throws Exception
	{
		CertAppKit kit = Pki.session();
		kit.addUseCertByContent(false, b64(pki.carol));
		assertFails(() -> kit.selectSignCerts("CN=Nobody", false));
		assertFails(() -> kit.selectEncCerts("CN=Alice", false, false));
		// Spaces are not ignored when adding by subject, so "CN = Alice" matches nothing.
		assertFails(() -> kit.addUseCertBySubject(true, "CN = Alice"));
		assertFails(() -> kit.getCertContent(true, 0));
		// Index 1 is out of range with one entry, and the count check after it shows the failed
		// delete left the list as it was.
		assertFails(() -> kit.delUseCert(false, 1));
		assertEquals(1, kit.getUseCertsCount(false));
		// The same .pfx loads with Pki.PWD elsewhere, so only the password causes this failure.
		assertFails(() -> kit.addUseCertByFile(true, pki.pfx("alice", pki.alice, pki.aliceKey), "wrong"));
	}
}
