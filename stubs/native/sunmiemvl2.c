/*
 * Stand-in for libsunmiemvl2, the terminal's EMV kernel library: a thin JNI shim that hands each
 * native of com.sunmi.emv.l2.c.L2BaseManager and com.sunmi.emv.l2.c.L2EmvManager that the Java
 * side calls, with its arguments, to the static method of the same name on the Java stand-in
 * com.sunmi.stub.kernel.EmvKernel. Enums, beans and the DEK callback go over as Object.
 */
#define STUB_CLASS "com/sunmi/stub/kernel/EmvKernel"
#include "stub_call.h"

#define BM(n) JNIEXPORT jint JNICALL Java_com_sunmi_emv_l2_c_L2BaseManager_##n
#define EM(n) JNIEXPORT jint JNICALL Java_com_sunmi_emv_l2_c_L2EmvManager_##n
#define O jobject
#define B jbyteArray
#define OBJ "Ljava/lang/Object;"
/* natives without arguments; _1 is how JNI writes '_' in a method name */
#define STEP(n) EM(n)(JNIEnv *e, O self) { return call(e, #n, "()I"); }
#define PARAM(n, name) EM(n)(JNIEnv *e, O self, O op, O in, O out) { \
    return call(e, name, "(" OBJ OBJ OBJ ")I", op, in, out); }

/* L2BaseManager */
BM(nativeSetDebuggableFlag)(JNIEnv *e, jclass k, jboolean flag) {
    return call(e, "nativeSetDebuggableFlag", "(Z)I", flag);
}
BM(nativeEmvInit)(JNIEnv *e, jclass k, jstring dirct, jstring soPath, B types, jobjectArray names) {
    return call(e, "nativeEmvInit", "(Ljava/lang/String;Ljava/lang/String;[B[Ljava/lang/String;)I",
                dirct, soPath, types, names);
}
BM(nativeRegisterEmvDekCallback)(JNIEnv *e, jclass k, O callback) {
    return call(e, "nativeRegisterEmvDekCallback", "(" OBJ ")I", callback);
}

/* L2EmvManager: transaction steps */
STEP(nativeEmvPreProc)
STEP(nativeEmvInitApp)
STEP(nativeEmvReadAppData)
STEP(nativeEmvDataAuth)
STEP(nativeEmvProcRestric)
STEP(nativeEmvTermRisk)
STEP(nativeEmvVerifyOfflinePIN)
STEP(nativeEmvTaa)
EM(nativeEmvAppBuildList)(JNIEnv *e, O self, jint selMode, jobjectArray cands) {
    return call(e, "nativeEmvAppBuildList", "(I[" OBJ ")I", selMode, cands);
}
EM(nativeEmvAppFinalSel)(JNIEnv *e, O self, jint index) {
    return call(e, "nativeEmvAppFinalSel", "(I)I", index);
}
EM(nativeEmvCVMProc)(JNIEnv *e, O self, jint flag, jint count, B pinBuf) {
    return call(e, "nativeEmvCVMProc", "(II[B)I", flag, count, pinBuf);
}
EM(nativeEmvCompletion)(JNIEnv *e, O self, jint onlineRet, B issuerData, B rec55) {
    return call(e, "nativeEmvCompletion", "(I[B[B)I", onlineRet, issuerData, rec55);
}
EM(nativeEmvProcStep)(JNIEnv *e, O self, jbyte kernelType, B steps, B in, B extArgs) {
    return call(e, "nativeEmvProcStep", "(B[B[B[B)I", kernelType, steps, in, extArgs);
}

/* L2EmvManager: TLV stores */
EM(nativeEmvBaseTLVOperate_1Update)(JNIEnv *e, O self, O op, B tlvs) {
    return call(e, "nativeEmvBaseTLVOperate_Update", "(" OBJ "[B)I", op, tlvs);
}
EM(nativeEmvBaseTLVOperate_1Query)(JNIEnv *e, O self, O op, B tags, B rsp) {
    return call(e, "nativeEmvBaseTLVOperate_Query", "(" OBJ "[B[B)I", op, tags, rsp);
}
EM(nativeEmvBaseTLVOperate_1ClearCard)(JNIEnv *e, O self) {
    return call(e, "nativeEmvBaseTLVOperate_ClearCard", "()I");
}

/* L2EmvManager: parameters */
PARAM(nativeEmvParamData_1Capk, "nativeEmvParamData_Capk")
PARAM(nativeEmvParamData_1RevocList, "nativeEmvParamData_RevocList")
PARAM(nativeEmvParamData_1TermAidList, "nativeEmvParamData_TermAidList")
PARAM(nativeEmvParamData_1TermParam, "nativeEmvParamData_TermParam")
PARAM(nativeEmvParamData_1PreParamEP, "nativeEmvParamData_PreParamEP")
PARAM(nativeEmvParamData_1AidParam, "nativeEmvParamData_AidParam")
PARAM(nativeEmvParamData_1AidParamAll, "nativeEmvParamData_AidParamAll")

/* L2EmvManager: versions and DET data */
EM(nativeEMVGetVersion)(JNIEnv *e, O self, jstring name, jint maxLen, B out) {
    return call(e, "nativeEMVGetVersion", "(Ljava/lang/String;I[B)I", name, maxLen, out);
}
EM(nativeDETData)(JNIEnv *e, O self, B tlv, jint len) {
    return call(e, "nativeDETData", "([BI)I", tlv, len);
}
