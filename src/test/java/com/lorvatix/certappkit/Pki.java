/*
 * Builds the tests' PKI: a self-signed root, Alice and Bob stored as key entries with the root in
 * their chains, and the root and Carol as certificate entries of a PKCS#12 store. The store's path
 * and password are published as system properties. Those properties are JVM-wide, so the Pki built
 * last decides which store the code reads. The class also writes .pfx, .cer and plain files into
 * its folder. session() makes a CertAppKit bound to a fresh entry of NativeStandIn.sessions.
 * assertFails checks that a call throws CertAppKitException whose toString holds the expected
 * code.
 */
package com.lorvatix.certappkit;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.function.Executable;

/**
 * Certificates, keys and files that the tests make in a temporary folder: a root, Alice and Bob whom it
 * issues (key entries of the store, and .pfx and .cer files), Carol whom it issues too (a certificate entry
 * of the store); and CertAppKit sessions that begin behind the licence check.
 */
final class Pki
{
	/**
	 * The one password of the store, of every key entry and of every .pfx written here.
	 */
	static final String PWD = "123456";
	/**
	 * One day in milliseconds.
	 */
	static final long DAY = 24L * 3600 * 1000;
	/**
	 * Gives each session a new handle, starting at 1, across all test classes in the JVM.
	 */
	private static final AtomicLong HANDLES = new AtomicLong();
	/**
	 * Each issue call takes the next serial, so the certificates get 0x1001, 0x1002 and so on, in
	 * order of creation.
	 */
	private static long serial = 1;

	final Path dir;
	final KeyPair rootKey = keyPair(), aliceKey = keyPair(), bobKey = keyPair(), carolKey = keyPair();
	final X509Certificate root, alice, bob, carol;

	Pki(Path dir) throws Exception
	{
		this.dir = dir;
		Date now = new Date();
		// Only the root has the CA basic constraint; the three people are end entities it signs.
		root = issue("C=CN,O=Lorvatix Test,CN=Test Root", rootKey, null, rootKey.getPrivate(), now, true);
		alice = issue("C=CN,O=Lorvatix Test,CN=Alice", aliceKey, root, rootKey.getPrivate(), now, false);
		bob = issue("C=CN,O=Lorvatix Test,CN=Bob", bobKey, root, rootKey.getPrivate(), now, false);
		// Carol's O differs so that filters on "O=Lorvatix Test" leave her out.
		carol = issue("C=CN,O=Lorvatix Other,CN=Carol", carolKey, root, rootKey.getPrivate(), now, false);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty store to fill.
		store.load(null, null);
		store.setKeyEntry("alice", aliceKey.getPrivate(), PWD.toCharArray(), new Certificate[] { alice, root });
		store.setKeyEntry("bob", bobKey.getPrivate(), PWD.toCharArray(), new Certificate[] { bob, root });
		store.setCertificateEntry("root", root);
		store.setCertificateEntry("carol", carol);
		try (OutputStream out = new FileOutputStream(path("store.p12"))) {
			store.store(out, PWD.toCharArray());
		}
		// The code looks the store up through these properties, so they must be set before any
		// session selects or verifies.
		System.setProperty(NativeStandIn.STORE, path("store.p12"));
		System.setProperty(NativeStandIn.STORE_PASSWORD, PWD);
	}

	static KeyPair keyPair()
	{
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			// 1024-bit RSA keeps key generation fast.
			gen.initialize(1024);
			return gen.generateKeyPair();
		} catch (Exception e) {
			// Rethrown unchecked so callers need not declare the checked exception.
			throw new IllegalStateException(e);
		}
	}

	/** A certificate valid from a day before notBefore for a year; self-signed where issuer is null. */
	static X509Certificate issue(String dn, KeyPair subject, X509Certificate issuer, PrivateKey issuerKey, Date notBefore, boolean ca) throws Exception
	{
		X500Name name = new X500Name(dn);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
				BigInteger.valueOf(0x1000 + serial++), new Date(notBefore.getTime() - DAY),
				new Date(notBefore.getTime() + 365 * DAY), name, subject.getPublic());
		// The basic constraints are marked critical.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// The subject key identifier lets envelopes name recipients by key ID when the CMS flag is
		// 1.
		builder.addExtension(Extension.subjectKeyIdentifier, false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(subject.getPublic()));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	String path(String name)
	{
		return dir.resolve(name).toString();
	}

	String pfx(String name, X509Certificate cert, KeyPair key) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain holds only the subject certificate, not the root. The file name.pfx is
		// overwritten when it is written again.
		ks.setKeyEntry(name, key.getPrivate(), PWD.toCharArray(), new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(path(name + ".pfx"))) {
			ks.store(out, PWD.toCharArray());
		}
		return path(name + ".pfx");
	}

	String cer(String name, X509Certificate cert) throws Exception
	{
		// Writes the certificate DER-encoded.
		Files.write(dir.resolve(name + ".cer"), cert.getEncoded());
		return path(name + ".cer");
	}

	String file(String name, String content) throws Exception
	{
		Files.writeString(dir.resolve(name), content);
		return path(name);
	}

	static String b64(X509Certificate cert) throws Exception
	{
		// Standard Base64 of the DER encoding, the form the tests compare against certificate
		// strings that CertAppKit returns.
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	/** A CertAppKit whose session the tests put into the stand-in's table: createSession itself is refused. */
	static CertAppKit session() throws Exception
	{
		CertAppKit kit = new CertAppKit();
		long handle = HANDLES.incrementAndGet();
		// The session is registered before the handle is stored in the kit, so the first call
		// already finds it.
		NativeStandIn.sessions.put(handle, new NativeStandIn.Session());
		// sessionHandle is private, so reflection sets it, which bypasses createSession.
		Field field = CertAppKit.class.getDeclaredField("sessionHandle");
		field.setAccessible(true);
		field.setLong(kit, handle);
		return kit;
	}

	static void assertFails(String code, Executable call)
	{
		CertAppKitException e = assertThrows(CertAppKitException.class, call);
		// Depends on CertAppKitException.toString putting the code in brackets; the full string is
		// the failure message.
		assertTrue(e.toString().contains("[" + code + "]"), e.toString());
	}

	static void assertFails(Executable call)
	{
		// The generic failure code, used for any exception raised during a call on a live session.
		assertFails(String.valueOf(NativeStandIn.ERR_FAILED), call);
	}
}
