/*
 * Drives the contactless part of an EMV transaction on top of the shared transaction helper.
 * nfcReadData loops through application selection, GPO and record reading until one of them gives
 * a final code, and execute then reports the data exchange and hands this helper to the executor.
 * The CVM step reads the kernel's DF818F outcome, runs PIN entry or signature if it asks for one,
 * and maps the outcome kept in taaCode to offline approval, denial, online processing or error.
 * Steps that need an outside answer call the listener and block in barrierAwait, and each import
 * method stores its answer through super and then calls stopCVMBlocking.
 */
package com.sunmi.emv.l2.emv;

import android.text.TextUtils;

import com.sunmi.api.utils.ByteUtil;
import com.sunmi.api.utils.CollectionUtil;
import com.sunmi.emv.l2.bean.Result;
import com.sunmi.emv.l2.c.bean.Enum_Emv_Dat_Op;
import com.sunmi.emv.l2.manager.EmvManagerWrapper;
import com.sunmi.emv.l2.pref.PreferencesUtil;
import com.sunmi.emv.l2.utils.IOUtil;
import com.sunmi.emv.l2.utils.LogUtil;
import com.sunmi.emv.l2.utils.Utility;
import com.sunmi.emv.l2.utils.iso8583.TLV;
import com.sunmi.emv.l2.utils.iso8583.TLVUtils;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.AidlErrorCode;
import com.sunmi.pay.hardware.aidl.SPErrorCode;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class NFCHelperV2 extends EMVTransactProcessHelperV2 {

	private static final String TAG = "NFCHelperV2";

	/**
	 * Outcome code that the later CVM steps branch on: the high nibble of DF818F byte 1 here, or
	 * the terminal action analysis code in subclasses. It stays INVALID when DF818F cannot be
	 * read, and it is volatile so a value written on one thread is seen on another.
	 */
	protected volatile int taaCode = INVALID;

	NFCHelperV2(EMVTransDataV2Ex emvTransData, EMVOptHelperV2 emvOptHelper) {
		super(emvTransData, emvOptHelper);
		// tagDF817DValue is what checkMasterCard and checkDpasCard compare against.
		tag9F06Value = emvTransData.tag9F06Value;
		tagDF817DValue = emvTransData.tagDF817DValue;
	}

	
	@Override
	int readData(EMVListenerV2Wrapper emvListener, EMVOptHelperV2 emvOptHelper, int finalSelectCode) {
		super.readData(emvListener, emvOptHelper, finalSelectCode);
		// The parent's read step runs first, but its return value is ignored; the final-select
		// code goes to the contactless read loop.
		return nfcReadData(finalSelectCode);
	}

	
	@Override
	void transactProcess(EMVListenerV2Wrapper emvListener, int readDataCode) {
		super.transactProcess(emvListener, readDataCode);
		execute(readDataCode);
	}

	protected void execute(int readDataCode) {
		// The base hook always returns true, so the listener hears of the finished data exchange
		// before the helper is queued; a subclass can stop the flow by returning false.
		boolean isNext = cvmPreProcess(readDataCode);
		if (isNext) {
			notifyDataExchangeComplete();
			executor.execute(this);
		}
	}

	/**
	 * 检查master卡
	 * @return true:是Master卡，false:非Master卡
	 */
	private boolean checkMasterCard(){
		if (TextUtils.isEmpty(tagDF817DValue)){
			return false;
		}
		// The %02X format of 2 gives "02", so only a DF817D value of exactly "02" counts, and
		// String.equals is case-sensitive.
		return tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 2));
	}

	private boolean checkDpasCard() {
		if (TextUtils.isEmpty(tagDF817DValue)) {
			return false;
		}
		// Same check against "05", which the PIN handler uses to force a PIN bypass.
		return tagDF817DValue.equals(Utility.formatMsgWithEnglishLocale("%02X", 5));
	}

	/**
	 * 通知前置处理结果
	 * true:处理成功，可进行下一步
	 * false:处理失败
	 */
	protected boolean cvmPreProcess(int readDataCode){
		return true;
	}

	/*进行EMV脱机数据认证*/
	protected int emvDataAuth(){
		Result result = EmvManagerWrapper.emvDataAuth();
		// A negative kernel code is passed back unchanged, and zero and positive codes both count
		// as success.
		if(result.getCode() < 0){
			LogUtil.e(TAG, "NFC EMV脱机数据认证出错,errorCode:" + result.getCode());
			return result.getCode();
		}
		return 0;
	}

	/**
	 * 通知读卡数据交换完成
	 */
	protected int notifyDataExchangeComplete(){
		try {
			emvListener.onCardDataExchangeComplete();
		} catch (Exception e) {
			e.printStackTrace();
			// -1 means the listener threw; the exception is only printed.
			return -1;
		}
		return 0;
	}

	@Override
	void emvCVMProcess(int cvmFlag, int retryCount) {
		realEMVCVMProcess(cvmFlag, retryCount);
	}

	protected void realEMVCVMProcess(int cvmFlag, int retryCount) {
		contactlessSpeedupCVM();
	}

	private void contactlessSpeedupCVM(){
		int cvmRecord = INVALID;
		int transOutcome = INVALID;
		// If DF818F is missing or shorter than 8 bytes, both values stay INVALID and the flow goes
		// to contactlessSpeedupTransResult with an INVALID outcome.
		Result<byte[]> result = EMVKernelUtil.readKernelData(0,
				new String[]{"DF818F"});
		if(result.getCode() < 0 || CollectionUtil.isEmpty(result.getT())){
			LogUtil.e(TAG, "NFC contactlessSpeedupCVM 读DF818F数据出错:" +
					result.getCode() + " 或DF818F数据为空");
		}else{
			Map<String, TLV> map = TLVUtils.buildTLVMap(result.getT());
			TLV tlvDF818F = map.get("DF818F");
			if(tlvDF818F == null || TextUtils.isEmpty(tlvDF818F.getValue())
					|| tlvDF818F.getValue().length() < 16) {
				LogUtil.e(TAG, "NFC contactlessSpeedupCVM DF818F数据非法,长度小于8字节,CVM 结束");
			}else{
				byte[] valueDF818F = ByteUtil.hexString2Bytes(tlvDF818F.getValue());
				// Only the high nibble of bytes 1 and 4 is kept. For example, byte 1 = 0x35 gives
				// 0x30 (48), which means online processing, and byte 4 = 0x2A gives 0x20 (32),
				// which asks for PIN entry.
				transOutcome = valueDF818F[0] & 0xF0;
				cvmRecord = valueDF818F[3] & 0xF0;
			}
		}
		// Stored before any CVM runs, so the PIN and signature handlers can map it to a result
		// afterwards.
		taaCode = transOutcome;
		LogUtil.e(TAG, "NFC DF818F cvmType,byte4:" + cvmRecord +
				" transact outcome,byte1:" + transOutcome);

		// 0x10 asks for a signature and 0x20 for a PIN; any other value skips cardholder
		// verification and goes straight to the outcome.
		if(cvmRecord == 16){
			handleCVMSignature();
		}else if(cvmRecord == 32){
			handleCVMPinInput();
		}else{
			LogUtil.e(TAG, "NFC DF818F cvmType,byte4:" + cvmRecord);
			contactlessSpeedupTransResult();
		}
	}

	private void contactlessSpeedupTransResult(){
		// Maps the outcome nibble as follows. 0x10 gives offline approval, 0x20 offline denial and
		// 0x30 online processing. 0x80 gives confirmation-code handling for DF817D "02" and online
		// processing for other cards. Anything else is an error.
		if(taaCode == 16){
			onOfflineApproval();
		}else if(taaCode == 32){
			onOfflineDenial();
		}else if(taaCode == 48){
			onCVMFinish();
		}else if(taaCode == 128){
			if (checkMasterCard()){
				onConfirmationCodeVerified();
			} else{
				onCVMFinish();
			}
		}else{
			onCVMError(taaCode);
		}
	}

	protected int getCVMType(){
		// Returns the low six bits of the first 9F34 byte, or -1 when the tag cannot be read or
		// holds fewer than 3 bytes (6 hex digits); for example, a first byte of 0x42 gives 0x02.
		Result<byte[]> result = EMVKernelUtil.readKernelData(0,
				new String[]{"9F34"});
		if(result.getCode() >= 0
				&& !CollectionUtil.isEmpty(result.getT())){
			Map<String, TLV> map = TLVUtils.buildTLVMap(result.getT());
			TLV tlv9F34 = map.get("9F34");
			if(tlv9F34 != null && !TextUtils.isEmpty(tlv9F34.getValue())
					&& tlv9F34.getValue().length() >= 6){
				byte[] value9F34 = ByteUtil.hexString2Bytes(tlv9F34.getValue());
				return value9F34[0] & 0x3F;
			}else {
				LogUtil.e(TAG, "NFC CVM 9F34数据非法,长度小于3字节,CVM 结束");
			}
		}else{
			LogUtil.e(TAG, "NFC CVM 读9F34数据出错:" + result.getCode() +
					" 或9F34数据为空");
		}
		return -1;
	}

	protected void handleCVMPinInput(){
		try {
			emvListener.onRequestShowPinPad(0, -1);
			// Waits up to the configured PIN time for pinPadResult; an exception while waiting
			// ends in the catch as a PIN error.
			barrierAwait(EMVSysParamUtil.getMaxInputPinTime(), TimeUnit.SECONDS);
			if (pinPadResult == 1) {
				// 输入PIN操作被用户取消，代表交易中止
				onCVMError(AidlErrorCode.EMV_PIN_CANCELED.getCode());
			} else {
				// 检查 DPAS，强制允许 bypass
				if (pinPadResult == 2 && checkDpasCard()) {
					// DPAS 场景下干预 PIN bypass 行为，强制允许
					LogUtil.e(TAG, "enter PIN Bypass for DPAS");
					// Tag 95 is read as TLV into a 7-byte buffer. Bit 0x08 of index 4 is set and
					// bit 0x04 cleared, and the whole buffer is written back to the kernel.
					byte[] tvrTlv = new byte[7];
					String[] tags = {"95"};
					EMVOptHelperV2.readKernelData(0, tags, tvrTlv);
					tvrTlv[4] |= 0x08;
					tvrTlv[4] &= 0xFB;
					EmvManagerWrapper.emvBaseTLVOperate_Update(Enum_Emv_Dat_Op.OP_UPDATE, tvrTlv);
				}

				// For flow types 4 and 5 with speedup, the DF818F outcome in taaCode decides the
				// result. Otherwise only EMV_APPROVE gives offline approval and any other code
				// goes online.
				if ((transDataV2.flowType == 4
						|| transDataV2.flowType == 5) && emvOptHelper.isSupportSpeedup()) {
					contactlessSpeedupTransResult();
					return;
				}
				if (taaCode == SPErrorCode.EMV_APPROVE.getCode()) {
					onOfflineApproval();
				} else {
					// 卡片允许联机
					onCVMFinish();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "第一次输入pin被中断");
			onCVMError(AidlErrorCode.EMV_PIN_ERROR.getCode());
		}
	}

	protected void handleCVMSignature(){
		try {
			emvListener.onRequestSignature();
			barrierAwait(EMVSysParamUtil.getMaxSignatureTime(), TimeUnit.SECONDS);
			// Any nonzero signature result, or an exception while waiting, is a signature error.
			if(signatureResult != 0){
				onCVMError(AidlErrorCode.EMV_SIGNATURE_ERROR.getCode());
			}else{
				if((transDataV2.flowType == 4 ||
						transDataV2.flowType == 5) && emvOptHelper.isSupportSpeedup()){
					contactlessSpeedupTransResult();
					return;
				}
				if(taaCode == SPErrorCode.EMV_APPROVE.getCode()){
					onOfflineApproval();
				}else{
					onCVMFinish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			onCVMError(AidlErrorCode.EMV_SIGNATURE_ERROR.getCode());
		}
	}

	/**
	 * 进行终端风险管理
	 */
	protected Result emvTermRiskManagement(){
		// The kernel risk step always runs. The listener is asked only when the config flag is on
		// and the kernel code is not negative.
		Result result = EmvManagerWrapper.emvTermRisk();
		if(!EMVSysParamUtil.getConfigTermRiskManagement(false)){
			return result;
		}

		int code = result.getCode();
		if(code < 0){
			LogUtil.e(TAG, "EMV终端风险管理出错,errorCode:" + code);
			return result;
		}

		try {
			emvListener.onTermRiskManagement();
			barrierAwait(EMVSysParamUtil.getMaxTermRiskManagementTime(), TimeUnit.SECONDS);
			// A nonzero answer reports a CVM error, but the kernel result is still returned. An
			// exception while waiting instead rewrites the result code to the timeout code.
			if(termRiskResult != 0){
				onCVMError(AidlErrorCode.EMV_TERMINAL_RISK_MANAGEMENT_ERROR.getCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setCode(AidlErrorCode.EMV_TERMINAL_RISK_MANAGEMENT_TIMEOUT.getCode());
		}
		return result;
	}

	@Override
	void importDataExchangeStatus(int dataExchangeResult) {
		LogUtil.e(TAG, "NFC importDataExchangeStatus,status:" + dataExchangeResult);
		super.importDataExchangeStatus(dataExchangeResult);
		stopCVMBlocking();
	}

	@Override
	void importPinInputStatus(int _pinType, int _pinPadResult) {
		LogUtil.e(TAG, "NFC importPinInputStatus,_pinType:" + _pinType +
				",_pinPadResult:" + _pinPadResult);
		// When there is no transaction data or the flow type is 3, PIN results are dropped, with
		// no super call and no stopCVMBlocking.
		if (transDataV2 == null || transDataV2.flowType == 3) {
			return;
		}
		super.importPinInputStatus(_pinType, _pinPadResult);
		stopCVMBlocking();
	}

	@Override
	void importSignatureStatus(int result) {
		LogUtil.e(TAG, "NFC importSignatureStatus,status:" + result);
		super.importSignatureStatus(result);
		stopCVMBlocking();
	}

	@Override
	void importCertStatus(int certResult) {
		LogUtil.e(TAG, "NFC importCertStatus,status:" + certResult);
		// Same flow type 3 filter as for PIN results.
		if (transDataV2 == null || transDataV2.flowType == 3) {
			return;
		}
		super.importCertStatus(certResult);
		stopCVMBlocking();
	}

	@Override
	void  importDataStorageData() {
		super.importDataStorageData();
		stopCVMBlocking();
	}

	@Override
	void importTermRiskManagementStatus(int status) {
		LogUtil.e(TAG, "NFC importTermRiskManagementStatus,status:" + status);
		super.importTermRiskManagementStatus(status);
		stopCVMBlocking();
	}

	@Override
	void importOnlineResult(int onlineResult) {
		LogUtil.e(TAG, "NFC importOnlineResult,status:" + onlineResult);
		super.importOnlineResult(onlineResult);
		stopCVMBlocking();
	}

	@Override
	void onOfflineApproval() {
		LogUtil.e(TAG, "NFC onOfflineApproval");
		super.onOfflineApproval();
	}

	@Override
	void onOfflineDenial() {
		LogUtil.e(TAG, "NFC onOfflineDenial");
		super.onOfflineDenial();
	}

	@Override
	void onConfirmationCodeVerified() {
		try {
			LogUtil.e(TAG, "NFC onConfirmationCodeVerified");
			// The listener is told first; an exception from it is printed and the parent step
			// still runs.
			emvListener.onConfirmationCodeVerified();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onConfirmationCodeVerified();
	}

	@Override
	void onCVMFinish() {
		try {
			// The flag is set before the listener call; the wait then lasts up to the configured
			// online time for importOnlineResult.
			hasOnlineProc = true;
			emvListener.onOnlineProc();
			barrierAwait(EMVSysParamUtil.getMaxOnlineProcTime(), TimeUnit.SECONDS);
			LogUtil.e(TAG, "NFC联机处理结果,onlineResult：" + onlineResult);
			// Hook run after the online result arrives and before it is evaluated; empty here.
			onlinePinProc();
			// Without the online-result option, any nonzero result is an error; with it, a
			// non-negative result other than EMV_DECLINED finishes with 5, EMV_DECLINED with 6, and
			// negatives are errors.
			if (!PreferencesUtil.getOptOnlineRes()) {
				if (onlineResult != 0) {
					onCVMError(AidlErrorCode.EMV_ONLINE_PROCESS_ERROR.getCode());
				} else {
					super.onCVMFinish();
				}
			} else if (onlineResult >= 0 && onlineResult != SPErrorCode.EMV_DECLINED.getCode()) {
				super.onCVMFinish(5);
			} else if(onlineResult == SPErrorCode.EMV_DECLINED.getCode()){
				super.onCVMFinish(6);
			}else {
				onCVMError(onlineResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, IOUtil.exception2String(e));
			onCVMError(AidlErrorCode.EMV_ONLINE_PROCESS_ERROR.getCode());
		}
	}

	protected void onlinePinProc(){

	}

	private void onNFCDataExchangeComplete(){
		// Only NFC card types reach onDataExchangeComplete; other card types return silently.
		if(transDataV2.cardType != AidlConstants.CardType.NFC.getValue()){
			return;
		}
		LogUtil.e(TAG, "onNFCDataExchangeComplete");
		onDataExchangeComplete();
	}

	protected void onDataExchangeComplete(){
		LogUtil.e(TAG, "NFC onDataExchangeComplete-->");
	}

	protected void clearCardData() {
		LogUtil.e(TAG, "NFC clearCardData-->");
	}

	/**
	 * Hook after GPO. Returning EMV_SELECT_NEXT_APP makes the read loop select again, and this
	 * default passes the code through.
	 */
	protected int initAppPostPro(int retCode) {
		LogUtil.e(TAG, "NFC initAppPostPro-->");
		return retCode;
	}

	protected int nfcReadData(int retCode) {
		LogUtil.e(TAG, "NFC nfcReadData-->code:" + retCode);
		// Each pass starts from the last code. Select-next-app goes back to application selection,
		// and negative or EMV_TRY_AGAIN codes are returned. A successful record read returns the
		// kernel TLV query result.
		while (true) {
			if (retCode == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
				if(emvOptHelper.getCandLists() != null) {
					LogUtil.e(TAG, "CandList num = " + emvOptHelper.getCandLists().length);
				}
				clearCardData();
				// With manual contactless selection, the list is rebuilt, the chosen index is
				// final-selected and that entry is dropped from the candidates; otherwise index 0
				// is selected.
				if (PreferencesUtil.getContactlessManualSelectAppGeneralEx() && emvOptHelper != null) {
					emvOptHelper.emvAppBuildListInternal();
					retCode = emvOptHelper.emvAppFinalSel(emvOptHelper.getFinalSelectNo());
					LogUtil.e(TAG, "emvAppFinalSel step 2,code: " + retCode);
					// 从候选列表中移除本次选中的应用
					if(emvOptHelper.getCandLists() != null
							&& (emvOptHelper.getCandLists()).length >= 1) {
						// Later entries shift left over the chosen one, then the last slot is
						// trimmed. For [A, B, C] with index 1, arraycopy gives [A, C, C] and
						// copyOf gives [A, C]; choosing the last entry needs only the trim.
						if(emvOptHelper.getFinalSelectNo() < emvOptHelper.getCandLists().length - 1){
							System.arraycopy(emvOptHelper.getCandLists(), emvOptHelper.getFinalSelectNo() +1, emvOptHelper.getCandLists(),
									emvOptHelper.getFinalSelectNo(), emvOptHelper.getCandLists().length - 1 - emvOptHelper.getFinalSelectNo());
						}
						emvOptHelper.setCandLists(Arrays.copyOf(emvOptHelper.getCandLists(), emvOptHelper.getCandLists().length - 1));
					}
					continue;
				}
				// 非接的话直接使用默认应用而不需要人工参与选择
				retCode = emvOptHelper.emvAppFinalSel(0);
				LogUtil.e(TAG, "emvAppFinalSel step 1,code: " + retCode);
				continue;
			}

			if (retCode < 0 || SPErrorCode.EMV_TRY_AGAIN.getCode() == retCode) {
				return retCode;
			}
			// 设置内核TLV数据
			if (transDataV2.emvAuthLevel == 0) {
				retCode = emvOptHelper.setKernelTLVData();
				if (retCode != 0) {
					return retCode;
				}
			}

			// 初始化应用 GPO
			retCode = emvOptHelper.emvInitApp();
			LogUtil.e(TAG, "emvInitApp step 1,code: " + retCode);
			retCode = initAppPostPro(retCode);
			if (retCode == SPErrorCode.EMV_SELECT_NEXT_APP.getCode()) {
				LogUtil.e(TAG, "GPOUtil return code = 3, re-select app");
				continue;
			}
			if (retCode < 0 ||
					SPErrorCode.EMV_TRY_AGAIN.getCode() == retCode) {
				break;
			}

			retCode = emvOptHelper.emvReadAppData();
			LogUtil.e(TAG, "emvReadAppData step 1,code: " + retCode);

			// Select-next-app and its max-limit variant loop back with that code; every other code
			// ends the method here.
			if (retCode != SPErrorCode.EMV_SELECT_NEXT_APP.getCode()
					&& retCode != SPErrorCode.EMV_SELECT_NEXT_APP_MAX_LIMIT_EXCEED.getCode()) {
				if (retCode >= 0 && SPErrorCode.EMV_TRY_AGAIN.getCode() != retCode) {
					onNFCDataExchangeComplete();
					return emvOptHelper.emvBaseTLVOperateQuery();
				}
				if (retCode == SPErrorCode.ENDAPPLICATION_REPRESENT_CARD_TORN.getCode()) {
					// A torn-card code sets the torn flag before the code is returned.
					emvOptHelper.setTornTransFlg(true);
				}
				return retCode;
			}
			LogUtil.e(TAG, "Read Record return code = 3, re-select app");
		}
		return retCode;
	}
}
