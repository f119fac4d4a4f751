/*
 * Stand-in for libmediaplayer_jni.so, the native side of com.alnolia.media.Media (thumbnails,
 * duration and type probes, loading of the hardware decoder). It decodes no video: it reads an
 * MP4 file's header for the duration and the first bytes for the container type.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MEDIA(m) Java_com_alnolia_media_Media_##m

static size_t head(JNIEnv *env, jstring path, unsigned char *buf, size_t n)
{
    const char *p;
    FILE *f;
    size_t r = 0;
    if (!path)
        return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    if ((f = fopen(p, "rb"))) {
        r = fread(buf, 1, n, f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

static unsigned long be32(const unsigned char *p)
{
    return (unsigned long)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* No frames are decoded, so no thumbnail is written; the caller then reports false. */
JNIEXPORT void JNICALL MEDIA(makeThumbnail)(JNIEnv *env, jclass c, jstring path, jstring out,
                                             jint w, jint h, jint num)
{
}

/* Milliseconds from the MP4 movie header (mvhd version 0) within the first 64 KB; else 0. */
JNIEXPORT jint JNICALL MEDIA(getDuration)(JNIEnv *env, jclass c, jstring path)
{
    static unsigned char buf[65536];
    size_t n = head(env, path, buf, sizeof buf), i;
    for (i = 4; i + 24 <= n; i++)
        if (!memcmp(buf + i, "mvhd", 4) && buf[i + 4] == 0) {
            unsigned long scale = be32(buf + i + 16), dur = be32(buf + i + 20);
            return scale ? (jint)(dur * 1000ULL / scale) : 0;
        }
    return 0;
}

/* MP4 (ftyp box), FLV or MPEG-TS by their first bytes. */
JNIEXPORT jboolean JNICALL MEDIA(isMediaFile)(JNIEnv *env, jclass c, jstring path)
{
    unsigned char buf[12];
    size_t n = head(env, path, buf, sizeof buf);
    if (n >= 8 && !memcmp(buf + 4, "ftyp", 4))
        return JNI_TRUE;
    if (n >= 3 && !memcmp(buf, "FLV", 3))
        return JNI_TRUE;
    return n >= 1 && buf[0] == 0x47 ? JNI_TRUE : JNI_FALSE;
}

/*
 * There is no decoder library to load from libDir: the stand-in player renders both decoder
 * choices, so the hardware decoder counts as loaded for every version.
 */
JNIEXPORT jboolean JNICALL MEDIA(loadingHW)(JNIEnv *env, jclass c, jint version, jstring libDir)
{
    return JNI_TRUE;
}
