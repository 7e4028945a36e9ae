/*
 * Stand-in for the native host program of the launcher, which can't be had here. It embeds the
 * JVM, supplies the native methods of at.obviTor.util and calls Launcher.main with its arguments:
 *
 *		BDC_ROOT_KEY=<root key file> launcher <jar dir> <class> <logging level> <args>*
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *rootKey;
static long rootKeyLength;
static jclass keyClass;

// Stops the host when the last JNI call threw.
static void check(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		exit(1);
	}
}

// Type 1 is the launched program's System.out, type 2 its System.err.
static void JNICALL BDCwrite(JNIEnv *env, jobject self, jint i, jint type) {
	fputc(i, type == 2 ? stderr : stdout);
}

// Adds every jar of the loader's fileBase directory; true means failure.
static jboolean JNICALL addPath(JNIEnv *env, jobject self) {
	jclass loader = (*env)->GetObjectClass(env, self);
	jobject file = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, loader, "fileBase", "Ljava/io/File;"));
	jstring path = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath", "()Ljava/lang/String;"));
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char dir[PATH_MAX], url[2 * PATH_MAX];
	DIR *d = realpath(p, dir) ? opendir(dir) : NULL;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!d)
		return JNI_TRUE;
	jclass urlClass = (*env)->FindClass(env, "java/net/URL");
	jmethodID urlInit = (*env)->GetMethodID(env, urlClass, "<init>", "(Ljava/lang/String;)V");
	jmethodID addURL = (*env)->GetMethodID(env, loader, "addURL", "(Ljava/net/URL;)V");
	struct dirent *e;
	while ((e = readdir(d)) && !(*env)->ExceptionCheck(env)) {
		size_t n = strlen(e->d_name);
		if (n > 4 && !strcmp(e->d_name + n - 4, ".jar")) {
			snprintf(url, sizeof url, "file:%s/%s", dir, e->d_name);
			jobject u = (*env)->NewObject(env, urlClass, urlInit, (*env)->NewStringUTF(env, url));
			if (u)
				(*env)->CallVoidMethod(env, self, addURL, u);
		}
	}
	closedir(d);
	if (!(*env)->ExceptionCheck(env))
		return JNI_FALSE;
	(*env)->ExceptionDescribe(env);
	return JNI_TRUE;
}

// This host has no natives for application classes, so it registers none; true would mean failure.
static jboolean JNICALL registerNatives(JNIEnv *env, jobject self, jstring className, jclass clazz) {
	return JNI_FALSE;
}

static jobject JNICALL getRootKey(JNIEnv *env, jobject self) {
	return (*env)->NewObject(env, keyClass, (*env)->GetMethodID(env, keyClass, "<init>", "()V"));
}

static jbyteArray JNICALL myGetEncoded(JNIEnv *env, jobject self) {
	jbyteArray a = (*env)->NewByteArray(env, rootKeyLength);
	(*env)->SetByteArrayRegion(env, a, 0, rootKeyLength, (jbyte *)rootKey);
	return a;
}

static jclass registered(JNIEnv *env, const char *name, JNINativeMethod *methods, int count) {
	jclass c = (*env)->FindClass(env, name);
	check(env);
	(*env)->RegisterNatives(env, c, methods, count);
	check(env);
	return (*env)->NewGlobalRef(env, c);
}

int main(int argc, char **argv) {
	const char *keyFile = getenv("BDC_ROOT_KEY");
	FILE *f = keyFile ? fopen(keyFile, "rb") : NULL;
	if (!f || fseek(f, 0, SEEK_END) || (rootKeyLength = ftell(f)) < 0) {
		fprintf(stderr, "launcher: BDC_ROOT_KEY must name a readable root key file\n");
		return 1;
	}
	rewind(f);
	rootKey = malloc(rootKeyLength + 1);
	rootKeyLength = fread(rootKey, 1, rootKeyLength, f);
	fclose(f);

	JavaVMOption options[] = {
		{ "-Djava.class.path=" CLASSES },
		{ "--add-exports=java.base/sun.security.provider=ALL-UNNAMED" } };
	JavaVMInitArgs vmArgs = { JNI_VERSION_10, 2, options, JNI_FALSE };
	JavaVM *vm;
	JNIEnv *env;
	if (JNI_CreateJavaVM(&vm, (void **)&env, &vmArgs) != JNI_OK) {
		fprintf(stderr, "launcher: cannot create the JVM\n");
		return 1;
	}

	JNINativeMethod outNatives[] = { { "BDCwrite", "(II)V", BDCwrite } };
	JNINativeMethod loaderNatives[] = {
		{ "addPath", "()Z", addPath },
		{ "registerNatives", "(Ljava/lang/String;Ljava/lang/Class;)Z", registerNatives },
		{ "getRootKey", "()Ljava/security/PublicKey;", getRootKey } };
	JNINativeMethod keyNatives[] = { { "myGetEncoded", "()[B", myGetEncoded } };
	jclass out = registered(env, "at/obviTor/util/BDCOutputStream", outNatives, 1);
	registered(env, "at/obviTor/util/LauncherLoader", loaderNatives, 3);
	keyClass = registered(env, "at/obviTor/util/BDCPublicKey", keyNatives, 1);

	// System.out and System.err become autoflushing PrintStreams on BDCOutputStreams of type 1 and 2.
	jclass printStream = (*env)->FindClass(env, "java/io/PrintStream");
	jclass system = (*env)->FindClass(env, "java/lang/System");
	const char *setters[] = { "setOut", "setErr" };
	for (int type = 1; type <= 2; type++) {
		jobject stream = (*env)->NewObject(env, out, (*env)->GetMethodID(env, out, "<init>", "(I)V"), type);
		jobject print = (*env)->NewObject(env, printStream, (*env)->GetMethodID(env, printStream, "<init>", "(Ljava/io/OutputStream;Z)V"), stream, JNI_TRUE);
		(*env)->CallStaticVoidMethod(env, system, (*env)->GetStaticMethodID(env, system, setters[type - 1], "(Ljava/io/PrintStream;)V"), print);
		check(env);
	}

	jobjectArray args = (*env)->NewObjectArray(env, argc - 1, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 1; i < argc; i++)
		(*env)->SetObjectArrayElement(env, args, i - 1, (*env)->NewStringUTF(env, argv[i]));
	jclass launcher = (*env)->FindClass(env, "at/obviTor/util/Launcher");
	check(env);
	jobject loader = (*env)->CallStaticObjectMethod(env, launcher,
			(*env)->GetStaticMethodID(env, launcher, "main", "([Ljava/lang/String;)Ljava/lang/ClassLoader;"), args);
	check(env);
	if (!loader)
		return 1;
	(*vm)->DestroyJavaVM(vm);
	return 0;
}
