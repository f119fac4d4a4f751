/*
 * Stand-in for libmediaserver_jni.so: the JNI side of DownloadEngine and TaskManager
 * (com.alnolia.mediaserver). It hands every call to the engine stand-in, downloadengine.c,
 * which Java loads just before this library from the same directory.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>

static struct {
    int (*init)(const char *);
    void (*fini)(void);
    int (*set_load_path)(const char *);
    int (*set_download_path)(const char *);
    int (*clear_load_path)(void);
    int (*create)(const char *, const char *, const char *, int);
    void (*update)(long long, const char *);
    void (*destroy)(long long);
    int (*set_state)(long long, int);
    float (*percent)(long long);
    char *(*list)(void);
    void (*free)(char *);
} de;

/* Finds the already loaded libdownloadengine.so beside this library. */
static void bind_engine(void)
{
    Dl_info info;
    char path[4096], *slash;
    void *h;
    if (de.init || !dladdr((void *)bind_engine, &info))
        return;
    snprintf(path, sizeof path, "%s", info.dli_fname);
    slash = strrchr(path, '/');
    snprintf(slash ? slash + 1 : path, sizeof path - (slash ? slash + 1 - path : 0),
             "libdownloadengine.so");
    if (!(h = dlopen(path, RTLD_NOW | RTLD_NOLOAD)) && !(h = dlopen(path, RTLD_NOW)))
        return;
    *(void **)&de.fini = dlsym(h, "de_fini");
    *(void **)&de.set_load_path = dlsym(h, "de_set_load_path");
    *(void **)&de.set_download_path = dlsym(h, "de_set_download_path");
    *(void **)&de.clear_load_path = dlsym(h, "de_clear_load_path");
    *(void **)&de.create = dlsym(h, "de_create");
    *(void **)&de.update = dlsym(h, "de_update");
    *(void **)&de.destroy = dlsym(h, "de_destroy");
    *(void **)&de.set_state = dlsym(h, "de_set_state");
    *(void **)&de.percent = dlsym(h, "de_percent");
    *(void **)&de.list = dlsym(h, "de_list");
    *(void **)&de.free = dlsym(h, "de_free");
    *(void **)&de.init = dlsym(h, "de_init");
}

#define DE(m) Java_com_alnolia_mediaserver_downloadengine_DownloadEngine_##m
#define TM(m) Java_com_alnolia_mediaserver_download_TaskManager_##m

typedef int (*path_fn)(const char *);

static jint with_path(JNIEnv *env, jstring s, path_fn fn)
{
    const char *c;
    jint r;
    if (!fn || !s)
        return -1;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = fn(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

JNIEXPORT jint JNICALL DE(init)(JNIEnv *env, jclass c, jstring dir)
{
    bind_engine();
    return with_path(env, dir, de.init);
}

JNIEXPORT void JNICALL DE(fini)(JNIEnv *env, jclass c)
{
    if (de.fini)
        de.fini();
}

JNIEXPORT jint JNICALL DE(setLoadTasksFromPath)(JNIEnv *env, jclass c, jstring path)
{
    return with_path(env, path, de.set_load_path);
}

JNIEXPORT jint JNICALL DE(setDownloadPath)(JNIEnv *env, jclass c, jstring path)
{
    return with_path(env, path, de.set_download_path);
}

JNIEXPORT jint JNICALL DE(clearTaskLoadPath)(JNIEnv *env, jclass c)
{
    return de.clear_load_path ? de.clear_load_path() : -1;
}

JNIEXPORT jint JNICALL TM(native_1createTask)(JNIEnv *env, jobject o, jstring data,
                                               jstring name, jstring extra, jboolean start)
{
    const char *d, *n, *e;
    jint r;
    if (!de.create || !data || !name || !extra)
        return -1;
    d = (*env)->GetStringUTFChars(env, data, NULL);
    n = (*env)->GetStringUTFChars(env, name, NULL);
    e = (*env)->GetStringUTFChars(env, extra, NULL);
    r = de.create(d, n, e, start);
    (*env)->ReleaseStringUTFChars(env, data, d);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, extra, e);
    return r;
}

JNIEXPORT jstring JNICALL TM(native_1getTasks)(JNIEnv *env, jobject o)
{
    char *s;
    jstring r;
    if (!de.list)
        return NULL;
    s = de.list();
    r = (*env)->NewStringUTF(env, s);
    de.free(s);
    return r;
}

JNIEXPORT void JNICALL TM(native_1updateTask)(JNIEnv *env, jobject o, jlong id,
                                               jstring data, jstring extra)
{
    const char *e;
    if (!de.update || !extra)
        return;
    e = (*env)->GetStringUTFChars(env, extra, NULL);
    de.update(id, e);
    (*env)->ReleaseStringUTFChars(env, extra, e);
}

JNIEXPORT void JNICALL TM(native_1destroyTask)(JNIEnv *env, jobject o, jlong id)
{
    if (de.destroy)
        de.destroy(id);
}

/* each of the ids in turn; 0 when all of them were known */
static jint each(JNIEnv *env, jlongArray ids, int op)
{
    jsize i, n;
    jlong *v;
    jint err = 0;
    if (!de.set_state || !ids)
        return -1;
    n = (*env)->GetArrayLength(env, ids);
    v = (*env)->GetLongArrayElements(env, ids, NULL);
    for (i = 0; i < n; i++) {
        if (op < 0)
            de.destroy(v[i]);
        else if (de.set_state(v[i], op))
            err = -1;
    }
    (*env)->ReleaseLongArrayElements(env, ids, v, JNI_ABORT);
    return err;
}

JNIEXPORT jint JNICALL TM(native_1destroyTasks)(JNIEnv *env, jobject o, jlongArray ids)
{
    return each(env, ids, -1);
}

JNIEXPORT jint JNICALL TM(native_1startTask)(JNIEnv *env, jobject o, jlong id)
{
    return de.set_state ? de.set_state(id, 1) : -1;
}

JNIEXPORT jint JNICALL TM(native_1startTasks)(JNIEnv *env, jobject o, jlongArray ids)
{
    return each(env, ids, 1);
}

JNIEXPORT void JNICALL TM(native_1stopTask)(JNIEnv *env, jobject o, jlong id)
{
    if (de.set_state)
        de.set_state(id, 0);
}

JNIEXPORT jint JNICALL TM(native_1stopTasks)(JNIEnv *env, jobject o, jlongArray ids)
{
    return each(env, ids, 0);
}

JNIEXPORT jfloat JNICALL TM(native_1get_1vod_1download_1percent)(JNIEnv *env, jobject o, jint id)
{
    return de.percent ? de.percent(id) : 0;
}
