/*
 * Stand-in for the native library that CertAppKit loads (System.loadLibrary), which can't be had here.
 * Each JNI function below forwards its arguments to the static method of the same name and signature in
 * com.lorvatix.certappkit.NativeStandIn (stubs/java), which does the work. The two natives that nothing
 * calls (getCertValidDateFromJNI, getCertValidDateEndJNI) are left out.
 */
#include <jni.h>

#define STAND_IN "com/lorvatix/certappkit/NativeStandIn"
#define STR "Ljava/lang/String;"
#define RO "Lcom/lorvatix/certappkit/ReturnObject;"
#define PARAMS(...) __VA_ARGS__

static jclass standIn(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
	jclass cls = (*env)->FindClass(env, STAND_IN);
	*method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
	return cls;
}

/* sig: the Java parameter types between the session handle and the ReturnObject */
#define FORWARD(name, sig, params, ...) \
	JNIEXPORT void JNICALL Java_com_lorvatix_certappkit_CertAppKit_##name(JNIEnv *env, jobject kit, PARAMS params) \
	{ \
		jmethodID method; \
		jclass cls = standIn(env, #name, "(J" sig RO ")V", &method); \
		if (method) \
			(*env)->CallStaticVoidMethod(env, cls, method, __VA_ARGS__); \
	}

JNIEXPORT jlong JNICALL Java_com_lorvatix_certappkit_CertAppKit_createSessionJNI(JNIEnv *env, jobject kit, jstring licenseFile, jobject ro)
{
	jmethodID method;
	jclass cls = standIn(env, "createSessionJNI", "(" STR RO ")J", &method);
	return method ? (*env)->CallStaticLongMethod(env, cls, method, licenseFile, ro) : 0;
}

FORWARD(setAlgorithmJNI, "J" STR, (jlong h, jlong type, jstring alg, jobject ro), h, type, alg, ro)
FORWARD(releaseSessionJNI, "", (jlong h, jobject ro), h, ro)
FORWARD(selectSignCertsJNI, STR "Z", (jlong h, jstring subject, jboolean multi, jobject ro), h, subject, multi, ro)
FORWARD(selectEncCertsJNI, STR "ZZ", (jlong h, jstring subject, jboolean self, jboolean multi, jobject ro), h, subject, self, multi, ro)
FORWARD(addUseCertBySubjectJNI, "Z" STR, (jlong h, jboolean self, jstring subject, jobject ro), h, self, subject, ro)
FORWARD(addUseCertByFileJNI, "Z" STR STR, (jlong h, jboolean self, jstring path, jstring pwd, jobject ro), h, self, path, pwd, ro)
FORWARD(addUseCertByContentJNI, "Z" STR, (jlong h, jboolean self, jstring cert, jobject ro), h, self, cert, ro)
FORWARD(getAllCertByDNFilterJNI, STR, (jlong h, jstring filter, jobject ro), h, filter, ro)
FORWARD(clearUseCertsJNI, "Z", (jlong h, jboolean self, jobject ro), h, self, ro)
FORWARD(getUseCertsCountJNI, "Z", (jlong h, jboolean self, jobject ro), h, self, ro)
FORWARD(getCertContentJNI, "ZJ", (jlong h, jboolean self, jlong index, jobject ro), h, self, index, ro)
FORWARD(delUseCertJNI, "ZJ", (jlong h, jboolean self, jlong index, jobject ro), h, self, index, ro)
FORWARD(certVerifyJNI, "J" STR STR, (jlong h, jlong type, jstring crl, jstring cert, jobject ro), h, type, crl, cert, ro)
FORWARD(getCertCNJNI, STR, (jlong h, jstring cert, jobject ro), h, cert, ro)
FORWARD(getCertDNJNI, STR, (jlong h, jstring cert, jobject ro), h, cert, ro)
FORWARD(getCertIssuerJNI, STR, (jlong h, jstring cert, jobject ro), h, cert, ro)
FORWARD(getCertSNJNI, STR, (jlong h, jstring cert, jobject ro), h, cert, ro)
FORWARD(hashMessageJNI, STR, (jlong h, jstring src, jobject ro), h, src, ro)
FORWARD(hashFileJNI, STR, (jlong h, jstring path, jobject ro), h, path, ro)
FORWARD(signMessageJNI, STR, (jlong h, jstring src, jobject ro), h, src, ro)
FORWARD(signMessageDetachedJNI, STR "J", (jlong h, jstring src, jlong formate, jobject ro), h, src, formate, ro)
FORWARD(verifySignedMessageJNI, STR, (jlong h, jstring sig, jobject ro), h, sig, ro)
FORWARD(verifySignedMessageDetachedJNI, STR STR "J", (jlong h, jstring sig, jstring src, jlong formate, jobject ro), h, sig, src, formate, ro)
FORWARD(signFileJNI, STR STR, (jlong h, jstring src, jstring sig, jobject ro), h, src, sig, ro)
FORWARD(signFileDetachedJNI, STR STR, (jlong h, jstring src, jstring sig, jobject ro), h, src, sig, ro)
FORWARD(signFileDetachedOutMsgJNI, STR, (jlong h, jstring src, jobject ro), h, src, ro)
FORWARD(verifySignedFileDetachedOutMsgJNI, STR STR, (jlong h, jstring sig, jstring src, jobject ro), h, sig, src, ro)
FORWARD(verifySignedFileJNI, STR STR, (jlong h, jstring sig, jstring src, jobject ro), h, sig, src, ro)
FORWARD(verifySignedFileDetachedJNI, STR STR, (jlong h, jstring sig, jstring src, jobject ro), h, sig, src, ro)
FORWARD(getSignerCertsCountJNI, "", (jlong h, jobject ro), h, ro)
FORWARD(getSignerCertJNI, "J", (jlong h, jlong index, jobject ro), h, index, ro)
FORWARD(generateKeyJNI, "", (jlong h, jobject ro), h, ro)
FORWARD(generateKeyFileJNI, STR, (jlong h, jstring path, jobject ro), h, path, ro)
FORWARD(encryptMessageJNI, STR STR "J", (jlong h, jstring src, jstring key, jlong mode, jobject ro), h, src, key, mode, ro)
FORWARD(encryptFileJNI, STR STR STR "J", (jlong h, jstring src, jstring enc, jstring key, jlong mode, jobject ro), h, src, enc, key, mode, ro)
FORWARD(decryptFileJNI, STR STR STR "J", (jlong h, jstring enc, jstring src, jstring key, jlong mode, jobject ro), h, enc, src, key, mode, ro)
FORWARD(decryptMessageJNI, STR STR "J", (jlong h, jstring enc, jstring key, jlong mode, jobject ro), h, enc, key, mode, ro)
FORWARD(envelopeMessageJNI, STR, (jlong h, jstring content, jobject ro), h, content, ro)
FORWARD(openEnvelopedMessageJNI, STR, (jlong h, jstring envelope, jobject ro), h, envelope, ro)
FORWARD(envelopeFileJNI, STR STR, (jlong h, jstring src, jstring envelope, jobject ro), h, src, envelope, ro)
FORWARD(openEnvelopedFileJNI, STR STR, (jlong h, jstring envelope, jstring src, jobject ro), h, envelope, src, ro)
FORWARD(changePfxPwdJNI, STR STR STR STR, (jlong h, jstring pfx, jstring pwd, jstring newPfx, jstring newPwd, jobject ro), h, pfx, pwd, newPfx, newPwd, ro)
FORWARD(openEnvelopeFileWithPFXJNI, STR STR STR STR, (jlong h, jstring pfx, jstring pwd, jstring envelope, jstring src, jobject ro), h, pfx, pwd, envelope, src, ro)
FORWARD(openEnvelopeMsgWithPFXJNI, STR STR STR, (jlong h, jstring pfx, jstring pwd, jstring envelope, jobject ro), h, pfx, pwd, envelope, ro)
FORWARD(setCMSFlagJNI, "J", (jlong h, jlong flag, jobject ro), h, flag, ro)
