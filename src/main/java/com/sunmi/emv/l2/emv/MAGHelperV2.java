/*
 * Runs a magnetic-stripe transaction with no kernel steps. transactProcess hands this helper to
 * the executor, and emvCVMProcess ignores its arguments and asks the listener for a type 0 PIN
 * pad. The PIN status callback then finishes verification.
 */
package com.sunmi.emv.l2.emv;

class MAGHelperV2 extends EMVTransactProcessHelperV2 {

    private static final String TAG = "MAGHelperV2";

    MAGHelperV2(EMVTransDataV2Ex transData, EMVOptHelperV2 emvOptHelper) {
        super(transData, emvOptHelper);
    }

    @Override
    void transactProcess(EMVListenerV2Wrapper emvListener, int transResult) {
        super.transactProcess(emvListener, transResult);
        executor.execute(this);
    }


    @Override
    void emvCVMProcess(int reason, int result) {
        try {
            // A listener failure is only logged, so no PIN status may arrive to finish
            // verification.
            emvListener.onRequestShowPinPad(0, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////// 下面是EMVHelper回调接口中，需要返回结果的部分
    @Override
    void importPinInputStatus(int pinType, int pinPadResult) {
        super.importPinInputStatus(pinType, pinPadResult);
        onCVMFinish();
    }
}
