/*
 * Stand-in for the engine's native libgame.so: only the GlzpJavaUtils natives that the Java side
 * calls, for the three apps. Each answers a Java system property ("" when it is unset):
 * game.version for getVersion(), game.errlog.addr (host:port) for getErrlogServerAddr().
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *key)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return (jstring)(*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, ""));
}

#define GLZP_JAVA_UTILS(app) \
	JNIEXPORT jstring JNICALL Java_com_seltedor_##app##_GlzpJavaUtils_getVersion(JNIEnv *env, jclass cls) \
	{ return property(env, "game.version"); } \
	JNIEXPORT jstring JNICALL Java_com_seltedor_##app##_GlzpJavaUtils_getErrlogServerAddr(JNIEnv *env, jclass cls) \
	{ return property(env, "game.errlog.addr"); }

GLZP_JAVA_UTILS(czzp)
GLZP_JAVA_UTILS(glzp)
GLZP_JAVA_UTILS(glpaohuzi)
