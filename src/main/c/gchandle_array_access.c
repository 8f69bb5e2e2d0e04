/*
 * JNI part of NoLatencyAudioTrack: copies a clip that the game pinned in native memory
 * (a GCHandle's AddrOfPinnedObject) into a new Java float[].
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jfloatArray JNICALL
Java_com_norratec_nolatencyaudiotrack_NoLatencyAudioTrack_retrieveFloatArray(JNIEnv *env, jobject self,
                                                                              jlong handle, jint length)
{
    jfloatArray array = (*env)->NewFloatArray(env, length);
    // NULL leaves the JVM's exception (a negative length, out of memory) pending for the caller.
    if (array == NULL) {
        return NULL;
    }
    (*env)->SetFloatArrayRegion(env, array, 0, length, (const jfloat *)(intptr_t)handle);
    return array;
}
