/*
 * Stand-in for the native library that CertAppKit loads, which can't be had here (see README).
 * stubs/native/certappkit_jni.c forwards every native that CertAppKit calls to the static method of the same
 * name here; the work is done with BouncyCastle and the JDK. The licence check always refuses, so no session
 * is ever created outside the tests. The certificate store is a PKCS#12 file named by the setting
 * certappkit.store (password: certappkit.store.password), as a system property or as the environment
 * variable CERTAPPKIT_STORE (CERTAPPKIT_STORE_PASSWORD).
 */
package com.lorvatix.certappkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

class NativeStandIn
{
	static final int ERR_LICENSE = -2001;
	static final int ERR_SESSION = -2002;
	static final int ERR_FAILED = -2003;

	static final String STORE = "certappkit.store";
	static final String STORE_PASSWORD = "certappkit.store.password";

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private static final Map<String, String> DIGESTS = Map.of(CertAppKit.SHA1, "SHA1", CertAppKit.MD5, "MD5");
	private static final Map<String, String> CIPHERS = Map.of(CertAppKit.RC4, "RC4",
			CertAppKit.DES_EDE_CBC, "DESede", CertAppKit.DES_CBC, "DES");
	private static final Map<String, Integer> KEY_LENGTHS = Map.of(CertAppKit.RC4, 16,
			CertAppKit.DES_EDE_CBC, 24, CertAppKit.DES_CBC, 8);

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/** A certificate of a list or of the store, with its private key where it has one. */
	record Entry(X509Certificate cert, PrivateKey key) {}

	static final class Session
	{
		String digest = CertAppKit.SHA1;
		String cipher = CertAppKit.DES_EDE_CBC;
		long cmsFlag = 0;
		final List<Entry> self = new ArrayList<>();
		final List<Entry> other = new ArrayList<>();
		List<X509Certificate> signers = new ArrayList<>();

		List<Entry> list(boolean selfOrOther)
		{
			return selfOrOther ? self : other;
		}
	}

	/** The sessions by handle. Only the tests put one here: createSessionJNI never does. */
	static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

	interface Work
	{
		String run(Session s) throws Exception;
	}

	private static void run(long handle, ReturnObject ro, Work work)
	{
		Session s = sessions.get(handle);
		if (s == null) {
			fail(ro, ERR_SESSION, "no session for handle " + handle);
			return;
		}
		try {
			ro.returnValue = work.run(s);
			ro.errCode = 0;
		} catch (Exception e) {
			fail(ro, ERR_FAILED, e.toString());
		}
	}

	private static void fail(ReturnObject ro, int errCode, String errMsg)
	{
		ro.errCode = errCode;
		ro.errMsg = errMsg;
		ro.returnValue = null;
	}

	// ---- helpers ----

	private static String setting(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name.toUpperCase().replace('.', '_'));
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}

	private static String b64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] unb64(String data)
	{
		return Base64.getDecoder().decode(data);
	}

	private static byte[] read(String path) throws Exception
	{
		return Files.readAllBytes(Paths.get(path));
	}

	private static String write(String path, byte[] data) throws Exception
	{
		Files.write(Paths.get(path), data);
		return null;
	}

	private static X509Certificate cert(byte[] data) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}

	private static X509Certificate cert(String b64) throws CertificateException
	{
		return cert(unb64(b64));
	}

	private static String b64(X509Certificate cert) throws Exception
	{
		return b64(cert.getEncoded());
	}

	/** A DN with its RDNs in the certificate's order: C=CN,O=...,CN=... */
	private static X500Name name(X500Principal principal)
	{
		return X500Name.getInstance(principal.getEncoded());
	}

	private static <T> T at(List<T> list, long index) throws Exception
	{
		if (index < 0 || index >= list.size())
			throw new Exception("index " + index + " out of range, " + list.size() + " certificates");
		return list.get((int) index);
	}

	private static KeyStore pfx(String path, String pwd) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pwd.toCharArray());
		}
		return ks;
	}

	/** The key entries (personal true), the certificate entries (false) or all (null) of a keystore. */
	private static List<Entry> entries(KeyStore ks, String pwd, Boolean personal) throws Exception
	{
		List<Entry> list = new ArrayList<>();
		for (String alias : Collections.list(ks.aliases())) {
			boolean hasKey = ks.isKeyEntry(alias);
			if (personal == null || personal == hasKey)
				list.add(new Entry((X509Certificate) ks.getCertificate(alias),
						hasKey ? (PrivateKey) ks.getKey(alias, pwd.toCharArray()) : null));
		}
		return list;
	}

	/** The certificates of a .pfx with their private keys. */
	private static List<Entry> pfxKeys(String path, String pwd) throws Exception
	{
		List<Entry> keys = entries(pfx(path, pwd), pwd, true);
		if (keys.isEmpty())
			throw new Exception(path + " holds no private key");
		return keys;
	}

	private static List<Entry> store(Boolean personal) throws Exception
	{
		String path = setting(STORE);
		if (path == null)
			throw new Exception("no certificate store: set " + STORE);
		String pwd = Objects.requireNonNullElse(setting(STORE_PASSWORD), "");
		return entries(pfx(path, pwd), pwd, personal);
	}

	private static List<Entry> matching(List<Entry> entries, String subject, boolean ignoreSpaces)
	{
		String wanted = ignoreSpaces ? subject.replace(" ", "") : subject;
		List<Entry> found = new ArrayList<>();
		for (Entry e : entries) {
			String dn = name(e.cert().getSubjectX500Principal()).toString();
			if ((ignoreSpaces ? dn.replace(" ", "") : dn).contains(wanted))
				found.add(e);
		}
		return found;
	}

	private static String select(Session s, List<Entry> from, boolean into, String subject, boolean multiSelect) throws Exception
	{
		List<Entry> found = matching(from, subject, true);
		if (found.isEmpty())
			throw new Exception("no certificate matches " + subject);
		s.list(into).clear();
		s.list(into).addAll(multiSelect ? found : found.subList(0, 1));
		return null;
	}

	// ---- session and algorithms ----

	static long createSessionJNI(String licenseFile, ReturnObject ro)
	{
		fail(ro, ERR_LICENSE, "licence " + licenseFile + " is not valid");
		return 0;
	}

	static void releaseSessionJNI(long h, ReturnObject ro)
	{
		run(h, ro, s -> {
			sessions.remove(h);
			return null;
		});
	}

	static void setAlgorithmJNI(long h, long type, String alg, ReturnObject ro)
	{
		run(h, ro, s -> {
			if (type == 0 && DIGESTS.containsKey(alg))
				s.digest = alg;
			else if (type == 1 && CIPHERS.containsKey(alg))
				s.cipher = alg;
			else
				throw new Exception("algorithm " + alg + " is not of type " + type);
			return null;
		});
	}

	static void setCMSFlagJNI(long h, long flag, ReturnObject ro)
	{
		run(h, ro, s -> {
			s.cmsFlag = flag;
			return null;
		});
	}

	// ---- certificates ----

	static void selectSignCertsJNI(long h, String subject, boolean multiSelect, ReturnObject ro)
	{
		run(h, ro, s -> select(s, store(true), true, subject, multiSelect));
	}

	static void selectEncCertsJNI(long h, String subject, boolean selfOrOther, boolean multiSelect, ReturnObject ro)
	{
		run(h, ro, s -> select(s, store(selfOrOther), selfOrOther, subject, multiSelect));
	}

	static void addUseCertBySubjectJNI(long h, boolean selfOrOther, String subject, ReturnObject ro)
	{
		run(h, ro, s -> {
			List<Entry> found = matching(store(null), subject, false);
			if (found.isEmpty())
				throw new Exception("no certificate matches " + subject);
			s.list(selfOrOther).addAll(found);
			return null;
		});
	}

	static void addUseCertByFileJNI(long h, boolean selfOrOther, String path, String pwd, ReturnObject ro)
	{
		run(h, ro, s -> {
			List<Entry> list = s.list(selfOrOther);
			try {
				list.add(new Entry(cert(read(path)), null));
			} catch (CertificateException notCer) {
				list.addAll(pfxKeys(path, pwd));
			}
			return null;
		});
	}

	static void addUseCertByContentJNI(long h, boolean selfOrOther, String cert, ReturnObject ro)
	{
		run(h, ro, s -> {
			s.list(selfOrOther).add(new Entry(cert(cert), null));
			return null;
		});
	}

	static void getAllCertByDNFilterJNI(long h, String filter, ReturnObject ro)
	{
		run(h, ro, s -> {
			List<String> certs = new ArrayList<>();
			for (Entry e : matching(store(null), filter, false))
				certs.add(b64(e.cert()));
			return String.join(";", certs);
		});
	}

	static void clearUseCertsJNI(long h, boolean selfOrOther, ReturnObject ro)
	{
		run(h, ro, s -> {
			s.list(selfOrOther).clear();
			return null;
		});
	}

	static void getUseCertsCountJNI(long h, boolean selfOrOther, ReturnObject ro)
	{
		run(h, ro, s -> String.valueOf(s.list(selfOrOther).size()));
	}

	static void getCertContentJNI(long h, boolean selfOrOther, long index, ReturnObject ro)
	{
		run(h, ro, s -> b64(at(s.list(selfOrOther), index).cert()));
	}

	static void delUseCertJNI(long h, boolean selfOrOther, long index, ReturnObject ro)
	{
		run(h, ro, s -> {
			at(s.list(selfOrOther), index);
			s.list(selfOrOther).remove((int) index);
			return null;
		});
	}

	static void getCertCNJNI(long h, String cert, ReturnObject ro)
	{
		run(h, ro, s -> IETFUtils.valueToString(
				name(cert(cert).getSubjectX500Principal()).getRDNs(BCStyle.CN)[0].getFirst().getValue()));
	}

	static void getCertDNJNI(long h, String cert, ReturnObject ro)
	{
		run(h, ro, s -> name(cert(cert).getSubjectX500Principal()).toString());
	}

	static void getCertIssuerJNI(long h, String cert, ReturnObject ro)
	{
		run(h, ro, s -> name(cert(cert).getIssuerX500Principal()).toString());
	}

	static void getCertSNJNI(long h, String cert, ReturnObject ro)
	{
		run(h, ro, s -> cert(cert).getSerialNumber().toString(16).toUpperCase());
	}

	/** Validity and a chain to a self-signed certificate entry of the store; then the CRL (1) or OCSP (2). */
	static void certVerifyJNI(long h, long type, String crlParam, String certData, ReturnObject ro)
	{
		run(h, ro, s -> {
			X509Certificate cert = cert(certData);
			cert.checkValidity();
			Set<TrustAnchor> roots = new HashSet<>();
			List<X509Certificate> certs = new ArrayList<>(List.of(cert));
			for (Entry e : store(null)) {
				certs.add(e.cert());
				if (e.key() == null && e.cert().getSubjectX500Principal().equals(e.cert().getIssuerX500Principal()))
					roots.add(new TrustAnchor(e.cert(), null));
			}
			if (roots.isEmpty())
				throw new Exception("the store holds no trusted root");
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);
			PKIXBuilderParameters params = new PKIXBuilderParameters(roots, target);
			params.setRevocationEnabled(false);
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
			List<? extends Certificate> path = result.getCertPath().getCertificates();
			X509Certificate issuer = path.size() > 1 ? (X509Certificate) path.get(1) : result.getTrustAnchor().getTrustedCert();
			if (type == 1) {
				X509CRL crl;
				try (InputStream in = new FileInputStream(crlParam)) {
					crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
				}
				crl.verify(issuer.getPublicKey());
				if (crl.isRevoked(cert))
					throw new Exception("the certificate is revoked by " + crlParam);
			} else if (type == 2) {
				ocsp(cert, issuer, crlParam);
			} else if (type != 0) {
				throw new Exception("unsupported verifyType " + type);
			}
			return null;
		});
	}

	private static void ocsp(X509Certificate cert, X509Certificate issuer, String url) throws Exception
	{
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/ocsp-request");
		try (OutputStream out = http.getOutputStream()) {
			out.write(new OCSPReqBuilder().addRequest(id).build().getEncoded());
		}
		OCSPResp resp;
		try (InputStream in = http.getInputStream()) {
			resp = new OCSPResp(in);
		}
		if (resp.getStatus() != OCSPResp.SUCCESSFUL)
			throw new Exception("OCSP response status " + resp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		X509CertificateHolder[] certs = basic.getCerts();
		X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
		X509CertificateHolder signer = certs.length > 0 ? certs[0] : issuerHolder;
		boolean byIssuer = signer.equals(issuerHolder)
				|| signer.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer));
		if (!byIssuer || !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer)))
			throw new Exception("the OCSP response is not signed by the issuer");
		for (SingleResp single : basic.getResponses()) {
			if (single.getCertID().equals(id)) {
				if (single.getCertStatus() != CertificateStatus.GOOD)
					throw new Exception("the OCSP responder does not report the certificate good");
				return;
			}
		}
		throw new Exception("the OCSP response has no status for the certificate");
	}

	// ---- digests and signatures ----

	private static MessageDigest digest(Session s) throws Exception
	{
		return MessageDigest.getInstance(DIGESTS.get(s.digest));
	}

	private static String signatureAlgorithm(Session s, Key key)
	{
		return DIGESTS.get(s.digest) + "with" + key.getAlgorithm();
	}

	static void hashMessageJNI(long h, String src, ReturnObject ro)
	{
		run(h, ro, s -> b64(digest(s).digest(utf8(src))));
	}

	static void hashFileJNI(long h, String path, ReturnObject ro)
	{
		run(h, ro, s -> b64(digest(s).digest(read(path))));
	}

	/** PKCS#7 signed data, one signer for every certificate of the self list that has a private key. */
	private static byte[] sign(Session s, byte[] data, boolean encapsulate) throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		boolean signed = false;
		for (Entry e : s.self) {
			if (e.key() == null)
				continue;
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(signatureAlgorithm(s, e.key())).build(e.key()), e.cert()));
			gen.addCertificate(new JcaX509CertificateHolder(e.cert()));
			signed = true;
		}
		if (!signed)
			throw new Exception("no certificate with a private key in the self list");
		return gen.generate(new CMSProcessableByteArray(data), encapsulate).getEncoded();
	}

	/** Verifies every signer against the certificates the signature carries; keeps them; gives the content. */
	private static byte[] verify(Session s, CMSSignedData signed) throws Exception
	{
		List<X509Certificate> signers = new ArrayList<>();
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID());
			if (certs.isEmpty())
				throw new Exception("the signature carries no certificate for a signer");
			X509CertificateHolder cert = certs.iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
				throw new Exception("the signature does not verify");
			signers.add(new JcaX509CertificateConverter().getCertificate(cert));
		}
		if (signers.isEmpty())
			throw new Exception("the signature has no signer");
		s.signers = signers;
		CMSTypedData content = signed.getSignedContent();
		return content == null ? null : (byte[]) content.getContent();
	}

	private static String verifyDetached(Session s, byte[] signature, byte[] data) throws Exception
	{
		verify(s, new CMSSignedData(new CMSProcessableByteArray(data), signature));
		return null;
	}

	static void signMessageJNI(long h, String src, ReturnObject ro)
	{
		run(h, ro, s -> b64(sign(s, utf8(src), true)));
	}

	static void verifySignedMessageJNI(long h, String sig, ReturnObject ro)
	{
		run(h, ro, s -> text(verify(s, new CMSSignedData(unb64(sig)))));
	}

	/** formate 0: PKCS#1 by the first certificate of the self list; otherwise detached PKCS#7. */
	static void signMessageDetachedJNI(long h, String src, long formate, ReturnObject ro)
	{
		run(h, ro, s -> {
			if (formate != 0)
				return b64(sign(s, utf8(src), false));
			PrivateKey key = at(s.self, 0).key();
			if (key == null)
				throw new Exception("the first certificate of the self list has no private key");
			Signature signature = Signature.getInstance(signatureAlgorithm(s, key));
			signature.initSign(key);
			signature.update(utf8(src));
			return b64(signature.sign());
		});
	}

	/** formate 0: PKCS#1 checked with the first certificate of the other list; otherwise detached PKCS#7. */
	static void verifySignedMessageDetachedJNI(long h, String sig, String src, long formate, ReturnObject ro)
	{
		run(h, ro, s -> {
			if (formate != 0)
				return verifyDetached(s, unb64(sig), utf8(src));
			X509Certificate cert = at(s.other, 0).cert();
			Signature signature = Signature.getInstance(signatureAlgorithm(s, cert.getPublicKey()));
			signature.initVerify(cert.getPublicKey());
			signature.update(utf8(src));
			if (!signature.verify(unb64(sig)))
				throw new Exception("the signature does not verify");
			s.signers = List.of(cert);
			return null;
		});
	}

	static void signFileJNI(long h, String src, String sig, ReturnObject ro)
	{
		run(h, ro, s -> write(sig, sign(s, read(src), true)));
	}

	static void signFileDetachedJNI(long h, String src, String sig, ReturnObject ro)
	{
		run(h, ro, s -> write(sig, sign(s, read(src), false)));
	}

	static void signFileDetachedOutMsgJNI(long h, String src, ReturnObject ro)
	{
		run(h, ro, s -> b64(sign(s, read(src), false)));
	}

	static void verifySignedFileJNI(long h, String sig, String src, ReturnObject ro)
	{
		run(h, ro, s -> write(src, verify(s, new CMSSignedData(read(sig)))));
	}

	static void verifySignedFileDetachedJNI(long h, String sig, String src, ReturnObject ro)
	{
		run(h, ro, s -> verifyDetached(s, read(sig), read(src)));
	}

	static void verifySignedFileDetachedOutMsgJNI(long h, String sig, String src, ReturnObject ro)
	{
		run(h, ro, s -> verifyDetached(s, unb64(sig), read(src)));
	}

	static void getSignerCertsCountJNI(long h, ReturnObject ro)
	{
		run(h, ro, s -> String.valueOf(s.signers.size()));
	}

	static void getSignerCertJNI(long h, long index, ReturnObject ro)
	{
		run(h, ro, s -> b64(at(s.signers, index)));
	}

	// ---- symmetric encryption ----

	private static byte[] newKey(Session s) throws Exception
	{
		return KeyGenerator.getInstance(CIPHERS.get(s.cipher)).generateKey().getEncoded();
	}

	/** encMode 0: a Base64 key; 1: a key file or, where there is no such file, a password the key is derived from. */
	private static SecretKeySpec key(Session s, String key, long encMode) throws Exception
	{
		byte[] bytes;
		if (encMode == 0)
			bytes = unb64(key);
		else if (new File(key).isFile())
			bytes = read(key);
		else
			bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(utf8(key)), KEY_LENGTHS.get(s.cipher));
		return new SecretKeySpec(bytes, CIPHERS.get(s.cipher));
	}

	/** RC4 as it is; DES and DES-EDE in CBC mode with PKCS#5 padding, the IV before the ciphertext. */
	private static byte[] crypt(Session s, String key, long encMode, byte[] data, boolean encrypt) throws Exception
	{
		SecretKeySpec spec = key(s, key, encMode);
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (s.cipher.equals(CertAppKit.RC4)) {
			Cipher cipher = Cipher.getInstance("RC4");
			cipher.init(mode, spec);
			return cipher.doFinal(data);
		}
		Cipher cipher = Cipher.getInstance(spec.getAlgorithm() + "/CBC/PKCS5Padding");
		if (!encrypt) {
			cipher.init(mode, spec, new IvParameterSpec(data, 0, 8));
			return cipher.doFinal(data, 8, data.length - 8);
		}
		cipher.init(mode, spec);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cipher.getIV());
		out.write(cipher.doFinal(data));
		return out.toByteArray();
	}

	static void generateKeyJNI(long h, ReturnObject ro)
	{
		run(h, ro, s -> b64(newKey(s)));
	}

	static void generateKeyFileJNI(long h, String path, ReturnObject ro)
	{
		run(h, ro, s -> write(path, newKey(s)));
	}

	static void encryptMessageJNI(long h, String src, String key, long encMode, ReturnObject ro)
	{
		run(h, ro, s -> b64(crypt(s, key, encMode, utf8(src), true)));
	}

	static void decryptMessageJNI(long h, String enc, String key, long encMode, ReturnObject ro)
	{
		run(h, ro, s -> text(crypt(s, key, encMode, unb64(enc), false)));
	}

	static void encryptFileJNI(long h, String src, String enc, String key, long encMode, ReturnObject ro)
	{
		run(h, ro, s -> write(enc, crypt(s, key, encMode, read(src), true)));
	}

	static void decryptFileJNI(long h, String enc, String src, String key, long encMode, ReturnObject ro)
	{
		run(h, ro, s -> write(src, crypt(s, key, encMode, read(enc), false)));
	}

	// ---- envelopes and PFX files ----

	private static byte[] keyId(X509Certificate cert) throws Exception
	{
		return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(cert.getPublicKey()).getKeyIdentifier();
	}

	/** CMS enveloped data with the session's cipher for every certificate of the other list. */
	private static byte[] envelope(Session s, byte[] data) throws Exception
	{
		if (s.other.isEmpty())
			throw new Exception("no recipient certificate in the other list");
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (Entry e : s.other)
			gen.addRecipientInfoGenerator((s.cmsFlag == 1
					? new JceKeyTransRecipientInfoGenerator(keyId(e.cert()), e.cert().getPublicKey())
					: new JceKeyTransRecipientInfoGenerator(e.cert())).setProvider(BC));
		return gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(s.cipher)).setProvider(BC).build()).getEncoded();
	}

	/** Opens an envelope with the private key of any of its recipients among the entries. */
	private static byte[] open(byte[] envelope, List<Entry> keys) throws Exception
	{
		for (RecipientInformation recipient : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
			KeyTransRecipientId id = (KeyTransRecipientId) recipient.getRID();
			for (Entry e : keys)
				if (e.key() != null && (id.match(new JcaX509CertificateHolder(e.cert()))
						|| Arrays.equals(id.getSubjectKeyIdentifier(), keyId(e.cert()))))
					return recipient.getContent(new JceKeyTransEnvelopedRecipient(e.key()).setProvider(BC));
		}
		throw new Exception("no private key for a recipient of the envelope");
	}

	private static byte[] open(Session s, byte[] envelope) throws Exception
	{
		List<Entry> keys = new ArrayList<>(s.self);
		if (setting(STORE) != null)
			keys.addAll(store(true));
		return open(envelope, keys);
	}

	static void envelopeMessageJNI(long h, String content, ReturnObject ro)
	{
		run(h, ro, s -> b64(envelope(s, utf8(content))));
	}

	static void openEnvelopedMessageJNI(long h, String env, ReturnObject ro)
	{
		run(h, ro, s -> text(open(s, unb64(env))));
	}

	static void envelopeFileJNI(long h, String src, String env, ReturnObject ro)
	{
		run(h, ro, s -> write(env, envelope(s, read(src))));
	}

	static void openEnvelopedFileJNI(long h, String env, String src, ReturnObject ro)
	{
		run(h, ro, s -> write(src, open(s, read(env))));
	}

	static void openEnvelopeMsgWithPFXJNI(long h, String pfx, String pwd, String env, ReturnObject ro)
	{
		run(h, ro, s -> text(open(unb64(env), pfxKeys(pfx, pwd))));
	}

	static void openEnvelopeFileWithPFXJNI(long h, String pfx, String pwd, String env, String src, ReturnObject ro)
	{
		run(h, ro, s -> write(src, open(read(env), pfxKeys(pfx, pwd))));
	}

	/** The .pfx saved again under the new password at the new path (the same path changes it in place). */
	static void changePfxPwdJNI(long h, String pfx, String pwd, String newPfx, String newPwd, ReturnObject ro)
	{
		run(h, ro, s -> {
			KeyStore ks = pfx(pfx, pwd);
			for (String alias : Collections.list(ks.aliases()))
				if (ks.isKeyEntry(alias))
					ks.setKeyEntry(alias, ks.getKey(alias, pwd.toCharArray()), newPwd.toCharArray(), ks.getCertificateChain(alias));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ks.store(out, newPwd.toCharArray());
			return write(newPfx, out.toByteArray());
		});
	}
}
