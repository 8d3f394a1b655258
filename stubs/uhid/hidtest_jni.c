/*
 * Stand-in for the uhid native library that com.example.spptest.SPPDataInput loads
 * (libhidtestK_jni.so). The real one drives /dev/uhid, which a host can't give; this one writes
 * each uhid request as a line of text to the file that the environment variable UHID_STANDIN names:
 * "create" with the report descriptor, "input" with each report, "destroy" on close, every byte in
 * lower-case hex, space-separated.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *uhid = NULL;

static jint write_line(JNIEnv *env, const char *what, jbyteArray data, jint offset, jint len)
{
    jbyte *bytes;
    jint i;

    if (uhid == NULL || data == NULL || len < 0)
        return -1;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
        return -1;
    fputs(what, uhid);
    for (i = 0; i < len; i++)
        fprintf(uhid, " %02x", (unsigned char) bytes[offset + i]);
    fputc('\n', uhid);
    fflush(uhid);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return len;
}

JNIEXPORT jint JNICALL Java_com_example_spptest_SPPDataInput_openUhidNative(JNIEnv *env, jobject self)
{
    const char *path = getenv("UHID_STANDIN");

    if (uhid == NULL && path != NULL)
        uhid = fopen(path, "a");
    return uhid == NULL ? -1 : fileno(uhid);
}

JNIEXPORT jint JNICALL Java_com_example_spptest_SPPDataInput_createDescNative(JNIEnv *env, jobject self,
        jbyteArray data, jint offset, jint len)
{
    return write_line(env, "create", data, offset, len);
}

JNIEXPORT jint JNICALL Java_com_example_spptest_SPPDataInput_writeDataNative(JNIEnv *env, jobject self,
        jbyteArray data, jint offset, jint len)
{
    return write_line(env, "input", data, offset, len);
}

JNIEXPORT jint JNICALL Java_com_example_spptest_SPPDataInput_closeUhidNative(JNIEnv *env, jobject self)
{
    if (uhid == NULL)
        return -1;
    fputs("destroy\n", uhid);
    fclose(uhid);
    uhid = NULL;
    return 0;
}
