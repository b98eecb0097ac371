/*
 * Runs a contactless flow whose CVM comes from the kernel's CVM step rather than from DF818F. Data
 * exchange is reported in cvmPreProcess before the helper is queued, and a failed notification
 * ends the flow. PIN type 2 re-enters the CVM step with flag 5 and the pad result. Any other type
 * goes on to restrictions, offline data authentication and terminal action analysis, whose code
 * chooses approval, online processing, denial or error.
 */
package com.sunmi.emv.l2.emv;

import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.concurrent.TimeUnit;

public class PagoHelperV2 extends NFCHelperV2 {

	private static final String TAG = "PAGOHelperV2";

	PagoHelperV2(EMVTransDataV2Ex emvTransData, EMVOptHelperV2 emvOptHelper) {
		super(emvTransData, emvOptHelper);
	}

	
	@Override
	protected boolean cvmPreProcess(int readDataCode) {
		int result = notifyDataExchangeComplete();
		if(result != 0){
			LogUtil.e(TAG, "NFC Pago notifyDataExchangeComplete error,code:" + result);
			onCVMError(result);
			return false;
		}
		return true;
	}

	@Override
	protected void execute(int readDataCode) {
		if (cvmPreProcess(readDataCode)) {
			executor.execute(this);
		}
	}

	@Override
	protected void realEMVCVMProcess(int cvmFlag, int retryCount) {
		cvmProcess(cvmFlag, retryCount);
	}

	private void cvmProcess(int cvmFlag, int retryCount){
		Result<Byte> result = EmvManagerWrapper.emvCVMProc(cvmFlag, retryCount);
		int resultCode = result.getCode();
		LogUtil.e(TAG, "NFC pagoCVMProcess resultCode:" + resultCode);
		if (resultCode < 0) {
			onCVMError(resultCode);
			return;
		}

		int cvmType = result.getT();
		if(cvmType == 2){
			handleCVMPinInput();
		}else{
			LogUtil.e(TAG, "NFC pagoCVMProcess unknown cvmType:" + cvmType);
			cvmPostProcess();
		}
	}

	@Override
	protected void handleCVMPinInput() {
		try {
			emvListener.onRequestShowPinPad(0, -1);
			// The wait allows 10 seconds more than the configured PIN time.
			barrierAwait(EMVSysParamUtil.getMaxInputPinTime() + 10, TimeUnit.SECONDS);
			LogUtil.e(TAG, "NFC 输PIN结果:" + pinPadResult);
			// Re-enters emvCVMProcess, which calls realEMVCVMProcess. The kernel gets the pad
			// result whether the wait ended normally or threw.
			emvCVMProcess(5, pinPadResult);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "NFC 输入pin被中断");
			emvCVMProcess(5, pinPadResult);
		}
	}

	private void cvmPostProcess(){
		Result result = EmvManagerWrapper.emvProcRestric();
		int errorCode = result.getCode();
		if(errorCode < 0){
			onCVMError(errorCode);
			LogUtil.e(TAG, "NFC Pago process restrictions errorCode:" + errorCode);
			return;
		}

		errorCode = emvDataAuth();
		if(errorCode != 0){
			onCVMError(errorCode);
			return;
		}

		result = EmvManagerWrapper.emvTaa();
		// The TAA code is stored in taaCode for the shared online and approval handling.
		taaCode = result.getCode();
		LogUtil.e(TAG, "NFC Pago Taa,code:" + taaCode);
		if(taaCode == SPErrorCode.EMV_APPROVE.getCode()){
			LogUtil.e(TAG, "NFC Pago offline approval");
			onOfflineApproval();
		}else if(taaCode == SPErrorCode.EMV_ONLINE_REQUEST.getCode()){
			LogUtil.e(TAG, "NFC Pago online request");
			onCVMFinish();
		}else if(taaCode == SPErrorCode.EMV_DECLINED.getCode()){
			LogUtil.e(TAG, "NFC Pago offline denial");
			onOfflineDenial();
		}else if(taaCode < SPErrorCode.EMV_OK_CONTINUE.getCode()){
			LogUtil.e(TAG, "NFC Pago Taa error,code：" + taaCode);
			onCVMError(taaCode);
		}
	}
}
