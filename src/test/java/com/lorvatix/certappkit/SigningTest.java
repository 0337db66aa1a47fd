/*
 * Tests digests and signatures: the message and file digests are compared with the JDK's Base64
 * digests, and signatures are PKCS#1 (format 0) or PKCS#7, attached or detached, for messages and
 * files. Verification records the signers, which getSignerCertsCount and getSignerCert then
 * return. Signer sessions take their keys from the store or from a .pfx; verifier sessions are
 * often fresh, so the certificates must travel inside the signature.
 */
package com.lorvatix.certappkit;

import static com.lorvatix.certappkit.Pki.assertFails;
import static com.lorvatix.certappkit.Pki.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Test items 6 to 17, 20 and 21: digests and signatures. */
class SigningTest extends WithPki
{
	static final String SRC = "签名原文 signed text";

	/** A session whose self list holds Alice and Bob from the store, as items 9, 10, 13 and 14 select them. */
	static CertAppKit twoSigners() throws Exception
	{
		CertAppKit kit = Pki.session();
		// With spaces ignored, " " matches every key entry of the store, which are Alice and Bob,
		// and multiSelect keeps both.
		kit.selectSignCerts(" ", true);
		return kit;
	}

	static void assertSigners(CertAppKit kit) throws Exception
	{
		assertEquals(2, kit.getSignerCertsCount());
		// The Set is used because the signer order is not fixed.
		assertEquals(Set.of(b64(pki.alice), b64(pki.bob)), Set.of(kit.getSignerCert(0), kit.getSignerCert(1)));
	}

	static String digest(String algorithm, byte[] data) throws Exception
	{
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
	}

	@Test
	void digestsAMessageAndAFile() throws Exception
	{
		CertAppKit kit = Pki.session();
		// The expected digests are taken over the UTF-8 bytes of the text.
		byte[] data = SRC.getBytes(StandardCharsets.UTF_8);
		assertEquals(digest("SHA-1", data), kit.hashMessage(SRC, CertAppKit.SHA1));
		assertEquals(digest("MD5", data), kit.hashMessage(SRC, CertAppKit.MD5));
		String file = pki.file("src.txt", SRC);
		assertEquals(digest("SHA-1", data), kit.hashFile(file, CertAppKit.SHA1));
		assertEquals(digest("MD5", data), kit.hashFile(file, CertAppKit.MD5));
	}

	@Test
	void signsAndVerifiesAPkcs1MessageSignature() throws Exception
	{
		CertAppKit kit = Pki.session();
		kit.addUseCertByFile(true, pki.pfx("alice", pki.alice, pki.aliceKey), Pki.PWD);
		String sig = kit.signMessageDetached(SRC, CertAppKit.SHA1, 0);
		// Format 0 signs with the first self entry's key and verifies with the first other entry's
		// certificate, so Alice's certificate has to be in the other list too.
		kit.addUseCertByFile(false, pki.cer("alice", pki.alice), " ");
		assertTrue(kit.verifySignedMessageDetached(sig, SRC, 0));
		assertFails(() -> kit.verifySignedMessageDetached(sig, SRC + ".", 0));
	}

	@Test
	void signsAndVerifiesAnAttachedPkcs7Message() throws Exception
	{
		CertAppKit kit = twoSigners();
		String sig = kit.signMessage(SRC, CertAppKit.SHA1);
		// The verifier session has no certificates of its own, so the signer certificates can only
		// come from the signature.
		CertAppKit verifier = Pki.session();
		assertTrue(verifier.verifySignedMessage(sig));
		assertEquals(SRC, verifier.getSignedContent());
		assertSigners(verifier);
	}

	@Test
	void signsAndVerifiesADetachedPkcs7Message() throws Exception
	{
		CertAppKit kit = twoSigners();
		String sig = kit.signMessageDetached(SRC, CertAppKit.SHA1, 1);
		assertTrue(kit.verifySignedMessageDetached(sig, SRC, 1));
		assertSigners(kit);
		assertFails(() -> kit.verifySignedMessageDetached(sig, SRC + ".", 1));
	}

	@Test
	void signsAndVerifiesPkcs7Files() throws Exception
	{
		CertAppKit kit = twoSigners();
		String src = pki.file("file.txt", SRC);
		kit.signFile(true, src, src + ".sig", CertAppKit.SHA1);
		assertTrue(Pki.session().verifySignedFile(src + ".sig", src + ".ver"));
		// Attached verification writes the signed content to the second path.
		assertEquals(SRC, Files.readString(Paths.get(src + ".ver")));
		kit.signFile(false, src, src + ".nosrc.sig", CertAppKit.SHA1);
		CertAppKit verifier = Pki.session();
		assertTrue(verifier.verifySignedFileDetached(src + ".nosrc.sig", src));
		assertSigners(verifier);
		String changed = pki.file("changed.txt", SRC + ".");
		assertFails(() -> verifier.verifySignedFileDetached(src + ".nosrc.sig", changed));
	}

	@Test
	void signsAFileDetachedAsText() throws Exception
	{
		CertAppKit kit = Pki.session();
		// Only Bob is selected, so he is expected to be the sole signer and the digest is MD5.
		kit.selectSignCerts("CN=Bob", false);
		String src = pki.file("text.txt", SRC);
		String sig = kit.signFileDetachedOutMsg(src, CertAppKit.MD5);
		assertTrue(kit.verifySignedFileDetachedOutMsg(sig, src));
		assertEquals(b64(pki.bob), kit.getSignerCert(0));
		String changed = pki.file("changed-text.txt", SRC + ".");
		assertFails(() -> kit.verifySignedFileDetachedOutMsg(sig, changed));
	}

	@Test
	void refusesToSignWithoutAPrivateKey() throws Exception
	{
		CertAppKit kit = Pki.session();
		// The self list is still empty here.
		assertFails(() -> kit.signMessageDetached(SRC, CertAppKit.SHA1, 0));
		// A .cer brings no private key, so neither format can sign.
		kit.addUseCertByFile(true, pki.cer("bob", pki.bob), " ");
		assertFails(() -> kit.signMessageDetached(SRC, CertAppKit.SHA1, 0));
		assertFails(() -> kit.signMessage(SRC, CertAppKit.SHA1));
	}
}
