/*
 * Tests symmetric encryption of messages and files with generated keys, passwords and key files
 * for DES-CBC, DES-EDE-CBC and RC4, then CMS envelopes and PFX handling. Envelopes are made for
 * the other list's certificates and opened in a fresh session, or with a .pfx. Each test builds
 * its files in the shared temporary folder through pki.
 */
package com.lorvatix.certappkit;

import static com.lorvatix.certappkit.Pki.assertFails;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.junit.jupiter.api.Test;

/** Test items 3, 4, 5, 18, 19, 22, 23 and 24: symmetric encryption, envelopes and PFX files. */
class EncryptionTest extends WithPki
{
	/**
	 * Mixes Chinese and ASCII so the round trips also check the text encoding.
	 */
	static final String SRC = "加密原文 secret text";
	static final String[] CIPHERS = { CertAppKit.DES_CBC, CertAppKit.DES_EDE_CBC, CertAppKit.RC4 };

	static byte[] bytes(String path) throws Exception
	{
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	void encryptsAndDecryptsAMessageWithAKeyAPasswordOrAKeyFile() throws Exception
	{
		CertAppKit kit = Pki.session();
		// encMode 0 takes a Base64 key. encMode 1 takes either a password or the path of a key
		// file.
		for (String alg : CIPHERS) {
			String key = kit.generateKey(alg);
			String enc = kit.encryptMessage(SRC, key, alg, 0);
			assertEquals(SRC, kit.decryptMessage(enc, key, alg, 0));
			String wrongKey = kit.generateKey(alg);
			// A wrong key either decrypts to other text or fails the padding check; both outcomes
			// are accepted.
			try {
				assertNotEquals(SRC, kit.decryptMessage(enc, wrongKey, alg, 0));
			} catch (CertAppKitException badPadding) {
			}
			enc = kit.encryptMessage(SRC, "口令 password", alg, 1);
			assertEquals(SRC, kit.decryptMessage(enc, "口令 password", alg, 1));
			String keyFile = pki.path(alg + ".key");
			kit.generateKeyFile(alg, keyFile);
			enc = kit.encryptMessage(SRC, keyFile, alg, 1);
			assertEquals(SRC, kit.decryptMessage(enc, keyFile, alg, 1));
			// Decrypting with the key file's raw bytes as a Base64 key in mode 0 shows that the
			// file holds the bare key bytes.
			assertEquals(SRC, kit.decryptMessage(enc, Base64.getEncoder().encodeToString(bytes(keyFile)), alg, 0));
		}
	}

	@Test
	void encryptsAndDecryptsAFileInBothModes() throws Exception
	{
		CertAppKit kit = Pki.session();
		String src = pki.file("src.txt", SRC);
		String key = kit.generateKey(CertAppKit.DES_EDE_CBC);
		kit.encryptFile(src, src + ".enc", key, CertAppKit.DES_EDE_CBC, 0);
		kit.decryptFile(src + ".enc", src + ".dec", key, CertAppKit.DES_EDE_CBC, 0);
		assertArrayEquals(bytes(src), bytes(src + ".dec"));
		// The second run writes over src.enc and uses a password with RC4.
		kit.encryptFile(src, src + ".enc", "password", CertAppKit.RC4, 1);
		kit.decryptFile(src + ".enc", src + ".dec2", "password", CertAppKit.RC4, 1);
		assertArrayEquals(bytes(src), bytes(src + ".dec2"));
	}

	@Test
	void envelopesAMessageForSeveralRecipientsByIssuerAndSerialOrKeyId() throws Exception
	{
		// Flag 0 and flag 1 each get a fresh session with Carol and Bob as recipients.
		for (long cmsFlag = 0; cmsFlag <= 1; cmsFlag++) {
			CertAppKit kit = Pki.session();
			kit.addUseCertByFile(false, pki.cer("carol", pki.carol), " ");
			kit.addUseCertByFile(false, pki.cer("bob", pki.bob), " ");
			kit.setCMSFlag(cmsFlag);
			String env = kit.envelopeMessage(SRC, CertAppKit.DES_CBC);
			for (RecipientInformation recipient : new CMSEnvelopedData(Base64.getDecoder().decode(env)).getRecipientInfos().getRecipients())
				assertEquals(cmsFlag == 1, ((KeyTransRecipientId) recipient.getRID()).getSubjectKeyIdentifier() != null);
			// A session with empty lists is expected to open the envelope with a key from the
			// store. Bob is a key entry there; Carol is not.
			assertEquals(SRC, Pki.session().openEnvelopedMessage(env));
		}
	}

	@Test
	void envelopesAFile() throws Exception
	{
		CertAppKit kit = Pki.session();
		String src = pki.file("env.txt", SRC);
		kit.addUseCertByContent(false, Pki.b64(pki.alice));
		kit.setCMSFlag(0);
		kit.envelopeFile(src, src + ".p7e", CertAppKit.RC4);
		Pki.session().openEnvelopedFile(src + ".p7e", pki.path("env.dec"));
		assertArrayEquals(bytes(src), bytes(pki.path("env.dec")));
	}

	@Test
	void opensEnvelopesWithAPfx() throws Exception
	{
		CertAppKit kit = Pki.session();
		kit.addUseCertByContent(false, Pki.b64(pki.carol));
		kit.setCMSFlag(1);
		String env = kit.envelopeMessage(SRC, CertAppKit.DES_EDE_CBC);
		// Carol is only a certificate entry in the store, so without her .pfx no private key
		// matches the single recipient.
		assertFails(() -> Pki.session().openEnvelopedMessage(env));
		String pfx = pki.pfx("carol", pki.carol, pki.carolKey);
		assertEquals(SRC, Pki.session().openEnvelopeMsgWithPFX(pfx, Pki.PWD, env));
		assertFails(() -> Pki.session().openEnvelopeMsgWithPFX(pfx, "wrong", env));
		String src = pki.file("pfx.txt", SRC);
		kit.envelopeFile(src, src + ".p7e", CertAppKit.DES_EDE_CBC);
		Pki.session().openEnvelopeFileWithPFX(pfx, Pki.PWD, src + ".p7e", src + ".dec");
		assertArrayEquals(bytes(src), bytes(src + ".dec"));
	}

	@Test
	void changesAPfxPasswordToANewPathAndInPlace() throws Exception
	{
		CertAppKit kit = Pki.session();
		String pfx = pki.pfx("bob", pki.bob, pki.bobKey), moved = pki.path("bob-new.pfx");
		// The password change writes to a new path and leaves the original .pfx under Pki.PWD,
		// which the in-place change below relies on.
		kit.changePfxPwd(pfx, Pki.PWD, moved, "new");
		kit.addUseCertByFile(true, moved, "new");
		assertFails(() -> kit.addUseCertByFile(true, moved, Pki.PWD));
		assertFails(() -> kit.changePfxPwd(pfx, "wrong", moved, "new"));
		// The same path as source and target changes the password in place.
		kit.changePfxPwd(pfx, Pki.PWD, pfx, "other");
		kit.addUseCertByFile(true, pfx, "other");
		assertFails(() -> kit.addUseCertByFile(true, pfx, Pki.PWD));
		assertEquals(2, kit.getUseCertsCount(true));
		// Signing needs a private key in the self list, so this shows the re-saved files still
		// yield usable keys.
		kit.signMessage(SRC, CertAppKit.SHA1);
	}
}
