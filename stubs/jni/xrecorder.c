/*
 * Plain stand-in for the native "xrecorder" library that com.solsalia.naudio.Conf loads: on a
 * phone it hooks the call's audio into the recorder's AudioRecord, which no machine here has.
 * init and phase1 report success; the rest do nothing.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_init(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_destroy(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_setPhase(JNIEnv *env, jobject self, jint phase) {
}

JNIEXPORT jboolean JNICALL Java_com_solsalia_naudio_Conf_phase1(JNIEnv *env, jobject self, jobject context,
                                                               jobject audioRecord, jint channels, jint rate) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_solsalia_naudio_Conf_phase2(JNIEnv *env, jobject self) {
}
