/*
 * Stand-in for ONTAP, the filer's operating system, as the host of the
 * filer's JVM.  A JVMTI agent library, loaded with -agentpath (and, as
 * liblogin.so, by netapp.util.Login).  It exports the JNI symbol of each
 * native method of the netapp classes as a short trampoline into the
 * Java back end in stubs/java/ontap, which holds the host's state and
 * does the work.  The back end classes are resolved once, through the
 * system class loader, so that the copies of netapp classes that
 * SimpleLoader defines all reach the same host.
 */
#include <jni.h>
#include <jvmti.h>
#include <string.h>
#include <unistd.h>

static jvmtiEnv *jvmti;
static jclass Console, Host, Jvm, Registry;
static int stackSize;

static jclass
backend(JNIEnv *env, jclass *cache, const char *name)
{
	if (*cache == NULL) {
		jclass cl = (*env)->FindClass(env, "java/lang/ClassLoader");
		jobject sys = (*env)->CallStaticObjectMethod(env, cl,
		    (*env)->GetStaticMethodID(env, cl, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
		jobject c = (*env)->CallObjectMethod(env, sys,
		    (*env)->GetMethodID(env, cl, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
		    (*env)->NewStringUTF(env, name));
		*cache = (*env)->NewGlobalRef(env, c);
	}
	return *cache;
}

#define BACKEND(c)	backend(env, &c, "ontap." #c)
#define CALL(kind, c, name, sig, ...) \
	(*env)->CallStatic##kind##Method(env, BACKEND(c), \
	    (*env)->GetStaticMethodID(env, BACKEND(c), name, sig), ##__VA_ARGS__)

#define S	"Ljava/lang/String;"
#define STREAMS	"Ljava/io/InputStream;Ljava/io/OutputStream;Ljava/io/OutputStream;"

static void JNICALL prepared(jvmtiEnv *, JNIEnv *, jthread, jclass);

JNIEXPORT jint JNICALL
Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	jvmtiEventCallbacks cb = { .ClassPrepare = prepared };
	jint r = (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);

	if (r == JNI_OK) {
		(*jvmti)->SetEventCallbacks(jvmti, &cb, sizeof cb);
		(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_PREPARE, NULL);
	}
	return r;
}

/* netapp.util.ONTAP */

JNIEXPORT jstring JNICALL
Java_netapp_util_ONTAP_getHostid(JNIEnv *env, jclass c)
{ return CALL(Object, Host, "getHostid", "()" S); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_cmpRootPw(JNIEnv *env, jclass c, jstring pw)
{ return CALL(Boolean, Host, "cmpRootPw", "(" S ")Z", pw); }

JNIEXPORT jint JNICALL
Java_netapp_util_ONTAP_naaAuthAppUser(JNIEnv *env, jclass c, jstring user, jstring app, jint perm)
{ return CALL(Int, Host, "naaAuthAppUser", "(" S S "I)I", user, app, perm); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_cmpMd5Digest(JNIEnv *env, jclass c, jbyteArray challenge, jbyteArray digest)
{ return CALL(Boolean, Host, "cmpMd5Digest", "([B[B)Z", challenge, digest); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_setCurrentTimeMillis0(JNIEnv *env, jclass c, jlong ms)
{ CALL(Void, Host, "setCurrentTimeMillis0", "(J)V", ms); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_adjustTimeMillis0(JNIEnv *env, jclass c, jlong ms)
{ CALL(Void, Host, "adjustTimeMillis0", "(J)V", ms); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_cmd_1exec(JNIEnv *env, jclass c, jobjectArray cmd, jobject in, jobject out, jobject err)
{ CALL(Void, Console, "cmd_exec", "([" S STREAMS ")V", cmd, in, out, err); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_cmd_1exec_1priv(JNIEnv *env, jclass c, jobjectArray cmd, jobject in, jobject out, jobject err, jint privs)
{ CALL(Void, Console, "cmd_exec_priv", "([" S STREAMS "I)V", cmd, in, out, err, privs); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_syslog_1(JNIEnv *env, jclass c, jstring thread, jint level, jstring msg)
{ CALL(Void, Host, "syslog_", "(" S "I" S ")V", thread, level, msg); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_isSimulator(JNIEnv *env, jclass c)
{ return CALL(Boolean, Host, "isSimulator", "()Z"); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_isCf(JNIEnv *env, jclass c)
{ return CALL(Boolean, Host, "isCf", "()Z"); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_isCfMaster(JNIEnv *env, jclass c)
{ return CALL(Boolean, Host, "isCfMaster", "()Z"); }

JNIEXPORT jboolean JNICALL
Java_netapp_util_ONTAP_isCfLocalHost(JNIEnv *env, jclass c)
{ return CALL(Boolean, Host, "isCfLocalHost", "()Z"); }

JNIEXPORT jstring JNICALL
Java_netapp_util_ONTAP_getLocalHostName(JNIEnv *env, jclass c)
{ return CALL(Object, Host, "getLocalHostName", "()" S); }

JNIEXPORT jstring JNICALL
Java_netapp_util_ONTAP_getSnmpValue(JNIEnv *env, jclass c, jstring oid)
{ return CALL(Object, Host, "getSnmpValue", "(" S ")" S, oid); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_killConsoleSetup(JNIEnv *env, jclass c)
{ CALL(Void, Host, "killConsoleSetup", "()V"); }

JNIEXPORT void JNICALL
Java_netapp_util_ONTAP_sendConsoleString(JNIEnv *env, jclass c, jstring s)
{ CALL(Void, Host, "sendConsoleString", "(" S ")V", s); }

/* netapp.util.Registry */

JNIEXPORT void JNICALL
Java_netapp_util_Registry_load(JNIEnv *env, jclass c, jstring path)
{ CALL(Void, Registry, "load", "(" S ")V", path); }

JNIEXPORT void JNICALL
Java_netapp_util_Registry_commit(JNIEnv *env, jclass c, jstring path)
{ CALL(Void, Registry, "commit", "(" S ")V", path); }

JNIEXPORT jstring JNICALL
Java_netapp_util_Registry_get(JNIEnv *env, jclass c, jstring key)
{ return CALL(Object, Registry, "get", "(" S ")" S, key); }

JNIEXPORT void JNICALL
Java_netapp_util_Registry_set(JNIEnv *env, jclass c, jstring key, jstring value)
{ CALL(Void, Registry, "set", "(" S S ")V", key, value); }

JNIEXPORT void JNICALL
Java_netapp_util_Registry_delete(JNIEnv *env, jclass c, jstring key)
{ CALL(Void, Registry, "delete", "(" S ")V", key); }

JNIEXPORT jstring JNICALL
Java_netapp_util_Registry_walkinit(JNIEnv *env, jclass c, jstring prefix)
{ return CALL(Object, Registry, "walkinit", "(" S ")" S, prefix); }

JNIEXPORT jstring JNICALL
Java_netapp_util_Registry_walknext(JNIEnv *env, jclass c, jstring cookie)
{ return CALL(Object, Registry, "walknext", "(" S ")" S, cookie); }

JNIEXPORT void JNICALL
Java_netapp_util_Registry_walkend(JNIEnv *env, jclass c, jstring cookie)
{ CALL(Void, Registry, "walkend", "(" S ")V", cookie); }

/* netapp.util.VirtualMachine */

JNIEXPORT void JNICALL
Java_netapp_util_VirtualMachine_dumpThreads(JNIEnv *env, jclass c)
{ CALL(Void, Jvm, "dumpThreads", "()V"); }

JNIEXPORT void JNICALL
Java_netapp_util_VirtualMachine_dumpMonitors(JNIEnv *env, jclass c)
{ CALL(Void, Jvm, "dumpMonitors", "()V"); }

JNIEXPORT void JNICALL
Java_netapp_util_VirtualMachine_dumpHeap(JNIEnv *env, jclass c)
{ CALL(Void, Jvm, "dumpHeap", "()V"); }

/* Appends a jar to the system class loader's search; returns the new class path. */
JNIEXPORT jstring JNICALL
Java_netapp_util_VirtualMachine_classpath0(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	jvmtiError e = (*jvmti)->AddToSystemClassLoaderSearch(jvmti, p);

	(*env)->ReleaseStringUTFChars(env, path, p);
	if (e != JVMTI_ERROR_NONE)
		return NULL;
	return CALL(Object, Jvm, "classpath", "(" S ")" S, path);
}

JNIEXPORT jint JNICALL
Java_netapp_util_VirtualMachine_setCwd0(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int r = chdir(p);

	(*env)->ReleaseStringUTFChars(env, path, p);
	return r == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_netapp_util_VirtualMachine_setStackSize0(JNIEnv *env, jclass c, jint size)
{
	stackSize = size;
	return 0;
}

JNIEXPORT jint JNICALL
Java_netapp_util_VirtualMachine_getStackSize0(JNIEnv *env, jclass c)
{ return stackSize; }

/* netapp.io.Volume: the volume is passed on as an Object */

static jclass Vol;

JNIEXPORT jint JNICALL
Java_netapp_io_Volume_create0(JNIEnv *env, jobject v, jint raidSize, jobjectArray drives)
{ return CALL(Int, Vol, "create0", "(Ljava/lang/Object;I[" S ")I", v, raidSize, drives); }

JNIEXPORT jint JNICALL
Java_netapp_io_Volume_create1(JNIEnv *env, jobject v, jint raidSize, jint disks, jint spares)
{ return CALL(Int, Vol, "create1", "(Ljava/lang/Object;III)I", v, raidSize, disks, spares); }

JNIEXPORT jint JNICALL
Java_netapp_io_Volume_add0(JNIEnv *env, jobject v, jobjectArray drives)
{ return CALL(Int, Vol, "add0", "(Ljava/lang/Object;[" S ")I", v, drives); }

JNIEXPORT jint JNICALL
Java_netapp_io_Volume_add1(JNIEnv *env, jobject v, jint disks, jint spares)
{ return CALL(Int, Vol, "add1", "(Ljava/lang/Object;II)I", v, disks, spares); }

JNIEXPORT jint JNICALL
Java_netapp_io_Volume_destroy0(JNIEnv *env, jobject v)
{ return CALL(Int, Vol, "destroy0", "(Ljava/lang/Object;)I", v); }

JNIEXPORT jobjectArray JNICALL
Java_netapp_io_Volume_getsnaps0(JNIEnv *env, jobject v)
{ return CALL(Object, Vol, "getsnaps0", "(Ljava/lang/Object;)[" S, v); }

JNIEXPORT jobjectArray JNICALL
Java_netapp_io_Volume_list0(JNIEnv *env, jclass c)
{ return CALL(Object, Vol, "list0", "()[" S); }

/* netapp.servlet.NetappRunner: the httpd stand-in, ontap.Httpd */

static jclass Httpd;

JNIEXPORT jstring JNICALL
Java_netapp_servlet_NetappRunner_getRealPath0(JNIEnv *env, jobject this, jstring root, jstring path)
{ return CALL(Object, Httpd, "getRealPath0", "(" S S ")" S, root, path); }

JNIEXPORT void JNICALL
Java_netapp_servlet_NetappRunner_accessLog(JNIEnv *env, jobject this, jint status)
{ CALL(Void, Httpd, "accessLog", "(Ljava/lang/Object;I)V", this, status); }

/* netapp.util.Login: crypt(3) of the filer's /etc/passwd hashes, and the groups of its /etc/group */

#include <crypt.h>
#include <grp.h>
#include <stdlib.h>

JNIEXPORT jboolean JNICALL
Java_netapp_util_Login_crypt(JNIEnv *env, jobject this, jstring pwd, jstring encrpwd)
{
	const char *p = (*env)->GetStringUTFChars(env, pwd, NULL);
	const char *e = (*env)->GetStringUTFChars(env, encrpwd, NULL);
	struct crypt_data *data = calloc(1, sizeof(struct crypt_data));
	const char *c = e[0] != '\0' ? crypt_r(p, e, data) : NULL;
	jboolean ok = c != NULL && strcmp(c, e) == 0;

	free(data);
	(*env)->ReleaseStringUTFChars(env, pwd, p);
	(*env)->ReleaseStringUTFChars(env, encrpwd, e);
	return ok;
}

JNIEXPORT jintArray JNICALL
Java_netapp_util_Login_get_1groups(JNIEnv *env, jobject this, jstring nm, jint mygrp)
{
	const char *n = (*env)->GetStringUTFChars(env, nm, NULL);
	int count = 0;
	gid_t *groups;
	jintArray a;

	getgrouplist(n, mygrp, NULL, &count);
	groups = calloc(count + 1, sizeof(gid_t));
	getgrouplist(n, mygrp, groups, &count);
	a = (*env)->NewIntArray(env, count);
	(*env)->SetIntArrayRegion(env, a, 0, count, (jint *) groups);
	free(groups);
	(*env)->ReleaseStringUTFChars(env, nm, n);
	return a;
}

/* netapp.device: tape drives and SCSI devices (ontap.Tape, ontap.Scsi) */

static jclass Tape, Scsi;
#define O	"Ljava/lang/Object;"

JNIEXPORT void JNICALL
Java_netapp_device_Tape_tapeOpen0(JNIEnv *env, jobject t)
{ CALL(Void, Tape, "tapeOpen0", "(" O ")V", t); }

JNIEXPORT void JNICALL
Java_netapp_device_Tape_tapeClose0(JNIEnv *env, jobject t)
{ CALL(Void, Tape, "tapeClose0", "(" O ")V", t); }

JNIEXPORT void JNICALL
Java_netapp_device_Tape_tapeIoctl0(JNIEnv *env, jobject t, jint op, jint n)
{ CALL(Void, Tape, "tapeIoctl0", "(" O "II)V", t, op, n); }

JNIEXPORT void JNICALL
Java_netapp_device_Tape_tapeStat0(JNIEnv *env, jobject t)
{ CALL(Void, Tape, "tapeStat0", "(" O ")V", t); }

JNIEXPORT jint JNICALL
Java_netapp_device_TapeInputStream_tapeRead0(JNIEnv *env, jobject s, jbyteArray b, jint off, jint len)
{ return CALL(Int, Tape, "tapeRead0", "(" O "[BII)I", s, b, off, len); }

JNIEXPORT void JNICALL
Java_netapp_device_TapeOutputStream_tapeWrite0(JNIEnv *env, jobject s, jbyteArray b, jint off, jint len)
{ CALL(Void, Tape, "tapeWrite0", "(" O "[BII)V", s, b, off, len); }

JNIEXPORT jint JNICALL
Java_netapp_device_Scsi_scsiOpen0(JNIEnv *env, jobject s)
{ return CALL(Int, Scsi, "scsiOpen0", "(" O ")I", s); }

JNIEXPORT jint JNICALL
Java_netapp_device_Scsi_scsiClose0(JNIEnv *env, jobject s)
{ return CALL(Int, Scsi, "scsiClose0", "(" O ")I", s); }

JNIEXPORT jint JNICALL
Java_netapp_device_Scsi_scsiExecute0(JNIEnv *env, jobject s, jobject ccb)
{ return CALL(Int, Scsi, "scsiExecute0", "(" O O ")I", s, ccb); }

JNIEXPORT void JNICALL
Java_netapp_device_Scsi_scsiGetPhysInfo0(JNIEnv *env, jobject s)
{ CALL(Void, Scsi, "scsiGetPhysInfo0", "(" O ")V", s); }

/* netapp.daemons.ndmpd.DumpThread: ONTAP's dump engine (ontap.Dump) */

static jclass Dump;
#define IO	"Ljava/io/InputStream;Ljava/io/OutputStream;"

JNIEXPORT jint JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpStartSession(JNIEnv *env, jobject t, jobject in, jobject out)
{ return CALL(Int, Dump, "ndmpStartSession", "(" O IO ")I", t, in, out); }

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpRestartSession(JNIEnv *env, jobject t, jobject in, jobject out)
{ CALL(Void, Dump, "ndmpRestartSession", "(" O IO ")V", t, in, out); }

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpAbortSession(JNIEnv *env, jobject t, jint status)
{ CALL(Void, Dump, "ndmpAbortSession", "(" O "I)V", t, status); }

JNIEXPORT void JNICALL
Java_netapp_daemons_ndmpd_DumpThread_ndmpGetStatusSession(JNIEnv *env, jobject t)
{ CALL(Void, Dump, "ndmpGetStatusSession", "(" O ")V", t); }

/* The dump engine listens from the time DumpThread is loaded. */
static void JNICALL
prepared(jvmtiEnv *jvmti, JNIEnv *env, jthread thread, jclass c)
{
	char *sig;

	if ((*jvmti)->GetClassSignature(jvmti, c, &sig, NULL) != JVMTI_ERROR_NONE)
		return;
	if (strcmp(sig, "Lnetapp/daemons/ndmpd/DumpThread;") == 0)
		CALL(Void, Dump, "listen", "()V");
	(*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
}
