/*
 * Stand-in for libSWCrypto.so, the native library of the crypto device behind
 * com.quatetix.SWCrypto.SWCrypto. It holds only the natives the app calls:
 *   openTerminalJNI  a handle when the key, certificate and root files can be read and a pass is
 *                    given, else -1;
 *   CloseTerminal    0;
 *   packageData      package_cert in Base64;
 *   unpackageData    package_cert decoded from Base64, NULL when it does not decode.
 * It does no cryptography of its own.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static jlong next_handle = 1;

static char *copy_string(JNIEnv *env, jbyteArray bytes)
{
	jsize n = (*env)->GetArrayLength(env, bytes);
	char *s = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
	s[n] = 0;
	return s;
}

static int readable(JNIEnv *env, jbyteArray path)
{
	FILE *f;
	char *s;
	if (path == NULL)
		return 0;
	s = copy_string(env, path);
	f = fopen(s, "rb");
	free(s);
	if (f == NULL)
		return 0;
	fclose(f);
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_quatetix_SWCrypto_SWCrypto_openTerminalJNI(JNIEnv *env,
	jobject self, jbyteArray pfx, jbyteArray der, jbyteArray root, jbyteArray pass, jint container)
{
	if (!readable(env, pfx) || !readable(env, der) || !readable(env, root) || pass == NULL
			|| (*env)->GetArrayLength(env, pass) == 0)
		return -1;
	return next_handle++;
}

JNIEXPORT jint JNICALL Java_com_quatetix_SWCrypto_SWCrypto_CloseTerminal(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_packageData(JNIEnv *env,
	jobject self, jbyteArray code, jint ext, jint prot, jbyteArray head, jbyteArray cert)
{
	jsize n, i, o = 0;
	unsigned char *in;
	char *out;
	jbyteArray result;
	if (cert == NULL)
		return NULL;
	n = (*env)->GetArrayLength(env, cert);
	in = (unsigned char *)copy_string(env, cert);
	out = malloc((n + 2) / 3 * 4 + 1);
	for (i = 0; i < n; i += 3) {
		unsigned v = in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
		out[o++] = B64[v >> 18 & 63];
		out[o++] = B64[v >> 12 & 63];
		out[o++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
		out[o++] = i + 2 < n ? B64[v & 63] : '=';
	}
	result = (*env)->NewByteArray(env, o);
	(*env)->SetByteArrayRegion(env, result, 0, o, (jbyte *)out);
	free(in);
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_quatetix_SWCrypto_SWCrypto_unpackageData(JNIEnv *env,
	jobject self, jbyteArray code, jint ext, jint prot, jbyteArray head, jbyteArray cert)
{
	jsize n, i, o = 0, pad = 0, count = 0;
	unsigned v = 0;
	char *in;
	unsigned char *out;
	jbyteArray result = NULL;
	if (cert == NULL)
		return NULL;
	n = (*env)->GetArrayLength(env, cert);
	in = copy_string(env, cert);
	out = malloc(n / 4 * 3 + 3);
	for (i = 0; i < n; i++) {
		const char *p;
		if (strchr(" \t\r\n", in[i]) != NULL)
			continue;
		if (in[i] == '=') {
			pad++;
			v <<= 6;
		} else if (pad > 0 || (p = strchr(B64, in[i])) == NULL || *p == 0) {
			goto done;
		} else {
			v = v << 6 | (unsigned)(p - B64);
		}
		if (++count % 4 == 0) {
			out[o++] = v >> 16 & 255;
			out[o++] = v >> 8 & 255;
			out[o++] = v & 255;
			v = 0;
		}
	}
	if (count % 4 != 0 || pad > 2)
		goto done;
	o -= pad;
	result = (*env)->NewByteArray(env, o);
	(*env)->SetByteArrayRegion(env, result, 0, o, (jbyte *)out);
done:
	free(in);
	free(out);
	return result;
}
