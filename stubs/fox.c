/*
 * Stand-in for the native game engine "fox" (libfox.so), which is not part of this project.
 * Only the natives that the Java side calls: it keeps what it is given and prints one line on
 * stdout for each change or event, e.g. "fox: pad 16384". GameProcess waits about one frame and
 * returns 0, or -1 while the pad holds BACK/SELECT (16384), which quits the game.
 * coreGetLPKFileInfo reads the root pack (the path given by SetGamePath(0xFF, ...)) as a tar
 * archive: (offset of the entry's data << 32) | its length, or 0 when the pack or entry is absent.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_fenrovio_fox_foxJniLib_##name

static char rootPath[4096];
static int pad, padMode, touch[4];

static void say(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    printf("fox: ");
    vprintf(fmt, ap);
    printf("\n");
    fflush(stdout);
    va_end(ap);
}

JNIEXPORT void JNICALL FN(SetGamePath)(JNIEnv *env, jclass cls, jint searchMode, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (searchMode == 0xFF)
        snprintf(rootPath, sizeof rootPath, "%s", p ? p : "");
    say("path %d %s", searchMode, p ? p : "(none)");
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass cls, jint width, jint height)
{
    say("init %dx%d", width, height);
}

JNIEXPORT void JNICALL FN(SetLanguageId)(JNIEnv *env, jclass cls, jint lang)
{
    say("language %d", lang);
}

JNIEXPORT void JNICALL FN(FileProcess)(JNIEnv *env, jclass cls)
{
    say("file thread");
}

JNIEXPORT void JNICALL FN(pauseEvent)(JNIEnv *env, jclass cls)
{
    say("pause");
}

JNIEXPORT void JNICALL FN(resumeEvent)(JNIEnv *env, jclass cls)
{
    say("resume");
}

JNIEXPORT void JNICALL FN(Release)(JNIEnv *env, jclass cls)
{
    say("release");
}

JNIEXPORT void JNICALL FN(SetTPData)(JNIEnv *env, jclass cls, jint tp0, jint tp1, jint tp2, jint tp3)
{
    int tp[4] = {tp0, tp1, tp2, tp3};
    if (memcmp(tp, touch, sizeof tp) != 0) {
        memcpy(touch, tp, sizeof tp);
        say("touch %d %d %d %d", tp0, tp1, tp2, tp3);
    }
}

/* -2 and -3 tell the input mode (pad, touch); other values are the pad bits. */
JNIEXPORT void JNICALL FN(SetPadData)(JNIEnv *env, jclass cls, jint value)
{
    if (value < 0) {
        if (value != padMode) {
            padMode = value;
            say("mode %s", value == -2 ? "pad" : "touch");
        }
    } else if (value != pad) {
        pad = value;
        say("pad %d", value);
    }
}

JNIEXPORT jint JNICALL FN(GameProcess)(JNIEnv *env, jclass cls)
{
    struct timespec frame = {0, 16000000};
    nanosleep(&frame, NULL);
    return (pad & 16384) ? -1 : 0;
}

JNIEXPORT jboolean JNICALL FN(IsTegra3Version)(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL FN(coreGetLPKFileInfo)(JNIEnv *env, jclass cls, jstring lpkName)
{
    FILE *f = fopen(rootPath, "rb");
    if (!f)
        return 0;
    const char *name = (*env)->GetStringUTFChars(env, lpkName, NULL);
    unsigned char header[512];
    long offset = 0;
    jlong info = 0;
    /* tar: a 512-byte header (name at 0, octal size at 124), then the data padded to 512 */
    while (fread(header, 1, sizeof header, f) == sizeof header && header[0]) {
        long size = strtol((char *)header + 124, NULL, 8);
        if (strncmp((char *)header, name, 100) == 0) {
            info = ((jlong)(offset + 512) << 32) | size;
            break;
        }
        offset += 512 + (size + 511) / 512 * 512;
        fseek(f, offset, SEEK_SET);
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, lpkName, name);
    return info;
}

JNIEXPORT void JNICALL FN(DrawEGLCreated)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(DrawFrame)(JNIEnv *env, jclass cls)
{
}
