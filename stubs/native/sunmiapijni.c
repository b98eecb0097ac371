/*
 * Stand-in for libsunmiapijni, the terminal firmware's system and card-reader library: a thin JNI
 * shim that hands every native of com.sunmi.api.CardManager and com.sunmi.api.BaseSystemManager,
 * with its arguments, to the static method of the same name and signature on the Java stand-in
 * com.sunmi.stub.device.ApiJni.
 */
#define STUB_CLASS "com/sunmi/stub/device/ApiJni"
#include "stub_call.h"

#define CM(n) JNIEXPORT jint JNICALL Java_com_sunmi_api_CardManager_##n
#define BS(n) JNIEXPORT jint JNICALL Java_com_sunmi_api_BaseSystemManager_##n
#define B jbyteArray

/* CardManager */
CM(nativeActive)(JNIEnv *e, jclass k, B id, B rsp, jint ctr) {
    return call(e, "nativeActive", "([B[BI)I", id, rsp, ctr);
}
CM(nativeActiveExtension)(JNIEnv *e, jclass k, B id, jint ctr, B rsp, jint len) {
    return call(e, "nativeActiveExtension", "([BI[BI)I", id, ctr, rsp, len);
}
CM(nativePoll)(JNIEnv *e, jclass k, B id) {
    return call(e, "nativePoll", "([B)I", id);
}
CM(nativeRemoval)(JNIEnv *e, jclass k, B id) {
    return call(e, "nativeRemoval", "([B)I", id);
}
CM(nativeExchange)(JNIEnv *e, jclass k, B id, B cmd, jshort cmdLen, B data, jshort dataLen,
                   jshortArray outLen, B out, B swa, B swb) {
    return call(e, "nativeExchange", "([B[BS[BS[S[B[B[B)I", id, cmd, cmdLen, data, dataLen, outLen, out, swa, swb);
}
CM(nativeIoCtrl)(JNIEnv *e, jclass k, B id, jint ctr, jint inLen, B in, jintArray outLen, B out) {
    return call(e, "nativeIoCtrl", "([BII[B[I[B)I", id, ctr, inLen, in, outLen, out);
}
CM(nativeExchangeExtension)(JNIEnv *e, jclass k, B id, jint ctr, jbyte cnt, B cmd, jshortArray lc,
                            jshortArray le, B data, jshortArray outSize, jshortArray outLen, B out, B swa, B swb) {
    return call(e, "nativeExchangeExtension", "([BIB[B[S[S[B[S[S[B[B[B)I",
                id, ctr, cnt, cmd, lc, le, data, outSize, outLen, out, swa, swb);
}

/* BaseSystemManager */
BS(nativeGetTime)(JNIEnv *e, jclass k, jshortArray y, jshortArray mo, jshortArray d, jshortArray h,
                  jshortArray mi, jshortArray s) {
    return call(e, "nativeGetTime", "([S[S[S[S[S[S)I", y, mo, d, h, mi, s);
}
BS(nativeSetTime)(JNIEnv *e, jclass k, jshort y, jshort mo, jshort d, jshort h, jshort mi, jshort s) {
    return call(e, "nativeSetTime", "(SSSSSS)I", y, mo, d, h, mi, s);
}
BS(nativeBeep)(JNIEnv *e, jclass k, jint freq, jint ms) {
    return call(e, "nativeBeep", "(II)I", freq, ms);
}
BS(nativeSetParam)(JNIEnv *e, jclass k, B name, B value) {
    return call(e, "nativeSetParam", "([B[B)I", name, value);
}
BS(nativeGetParam)(JNIEnv *e, jclass k, B name, B value, jint len) {
    return call(e, "nativeGetParam", "([B[BI)I", name, value, len);
}
BS(nativeGetRandom)(JNIEnv *e, jclass k, B buf, jint len) {
    return call(e, "nativeGetRandom", "([BI)I", buf, len);
}
BS(nativeSysPutKey)(JNIEnv *e, jclass k, jbyte key) {
    return call(e, "nativeSysPutKey", "(B)I", key);
}
BS(nativeSysInstallShareLib)(JNIEnv *e, jclass k, B path) {
    return call(e, "nativeSysInstallShareLib", "([B)I", path);
}
BS(nativeSysDeleteShareLib)(JNIEnv *e, jclass k, B name) {
    return call(e, "nativeSysDeleteShareLib", "([B)I", name);
}
BS(nativeSysUpdateAPCfg)(JNIEnv *e, jclass k, B path) {
    return call(e, "nativeSysUpdateAPCfg", "([B)I", path);
}
BS(nativeSysGetRtcBatVol)(JNIEnv *e, jclass k, jintArray vol, B isAdc, B res) {
    return call(e, "nativeSysGetRtcBatVol", "([I[B[B)I", vol, isAdc, res);
}
