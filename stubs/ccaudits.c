/*
 * Stand-in for the native audit library of the version-control host, which can't be had here.
 * It audits nothing: it keeps the state that the calls of CCA imply (ready or not, a stack of
 * open audits, the most recently stopped audit), answers with the codes that CCAudits checks,
 * and writes one line a call to a journal: standard output, or the file that the environment
 * variable CCA_JOURNAL names, appended.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int ready = 0;
static char **audits = NULL;      /* open audits, outermost first */
static int depth = 0;
static char *stopped = NULL;      /* most recently stopped audit, until saluted */

static void journal(const char *format, ...) {
    const char *path = getenv("CCA_JOURNAL");
    FILE *out = (path != NULL && *path != '\0') ? fopen(path, "a") : stdout;
    va_list args;
    if (out == NULL) {
        return;
    }
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out == stdout) {
        fflush(out);
    } else {
        fclose(out);
    }
}

/* A malloc'd copy of the string, or NULL for a null one. */
static char *copy(JNIEnv *env, jstring string) {
    const char *chars;
    char *result;
    if (string == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, string, NULL);
    result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return result;
}

static const char *shown(const char *string) {
    return string != NULL ? string : "(null)";
}

static const char *flag(jboolean value) {
    return value ? "true" : "false";
}

JNIEXPORT jint JNICALL Java_com_ibm_rational_clearcase_audits_CCA_initialize(JNIEnv *env, jobject self) {
    jint status = ready ? 2 : 1;
    ready = 1;
    journal("initialize() = %d", status);
    return status;
}

JNIEXPORT jint JNICALL Java_com_ibm_rational_clearcase_audits_CCA_startAudit(JNIEnv *env, jobject self,
        jstring name, jstring qualifier, jstring path) {
    char *n = copy(env, name), *q = copy(env, qualifier), *p = copy(env, path);
    jint status = 6;
    if (ready) {
        audits = realloc(audits, (depth + 1) * sizeof(char *));
        audits[depth++] = n != NULL ? n : strdup("");
        status = 5;
    }
    journal("startAudit(\"%s\", \"%s\", \"%s\") = %d", shown(n), shown(q), shown(p), status);
    if (status != 5) {
        free(n);
    }
    free(q);
    free(p);
    return status;
}

JNIEXPORT jint JNICALL Java_com_ibm_rational_clearcase_audits_CCA_stopAudit(JNIEnv *env, jobject self,
        jboolean createCR, jboolean incremental, jstring dir, jobjectArray buildInfo) {
    char *d = copy(env, dir);
    jint status = 7;
    jsize i, count = buildInfo != NULL ? (*env)->GetArrayLength(env, buildInfo) : 0;
    if (depth > 0) {
        free(stopped);
        stopped = audits[--depth];
        status = 8;
    }
    journal("stopAudit(%s, %s, \"%s\", %d build info lines) = %d, stopped \"%s\"", flag(createCR), flag(incremental),
            shown(d), (int) count, status, status == 8 ? stopped : "");
    for (i = 0; i < count; i++) {
        char *line = copy(env, (jstring) (*env)->GetObjectArrayElement(env, buildInfo, i));
        journal("  build info: %s", shown(line));
        free(line);
    }
    free(d);
    return status;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_rational_clearcase_audits_CCA_saluteMostRecentStoppedAudit(JNIEnv *env,
        jobject self, jstring name) {
    char *n = copy(env, name);
    jboolean result = stopped != NULL;
    journal("saluteMostRecentStoppedAudit(\"%s\") = %s, saluted \"%s\"", shown(n), flag(result), shown(stopped));
    free(stopped);
    stopped = NULL;
    free(n);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_rational_clearcase_audits_CCA_updateBuildName(JNIEnv *env, jobject self,
        jstring name) {
    char *n = copy(env, name);
    jboolean result = depth > 0 && n != NULL;
    if (result) {
        free(audits[0]);
        audits[0] = strdup(n);
    }
    journal("updateBuildName(\"%s\") = %s", shown(n), flag(result));
    free(n);
    return result;
}

JNIEXPORT void JNICALL Java_com_ibm_rational_clearcase_audits_CCA_shutdown(JNIEnv *env, jobject self) {
    journal("shutdown(), was ready: %s", flag(ready));
    while (depth > 0) {
        free(audits[--depth]);
    }
    free(stopped);
    stopped = NULL;
    ready = 0;
}
