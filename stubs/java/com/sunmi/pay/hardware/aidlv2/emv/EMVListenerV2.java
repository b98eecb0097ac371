// Stand-in for the payment SDK interface com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2 (the host's EMV callbacks).
package com.sunmi.pay.hardware.aidlv2.emv;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;

import java.util.List;

public interface EMVListenerV2 {
    void onWaitAppSelect(List<EMVCandidateV2> appNameList, boolean isFirstSelect) throws RemoteException;

    void onAppFinalSelect(String tag9F06Value) throws RemoteException;

    void onConfirmCardNo(String cardNo) throws RemoteException;

    void onRequestShowPinPad(int pinType, int remainTime) throws RemoteException;

    void onRequestSignature() throws RemoteException;

    void onCertVerify(int certType, String certInfo) throws RemoteException;

    void onOnlineProc() throws RemoteException;

    void onCardDataExchangeComplete() throws RemoteException;

    void onTransResult(int code, String desc) throws RemoteException;

    void onConfirmationCodeVerified() throws RemoteException;

    void onRequestDataExchange(String cardNo) throws RemoteException;

    void onTermRiskManagement() throws RemoteException;

    void onPreFirstGenAC() throws RemoteException;

    void onDataStorageProc(String[] containerID, String[] containerContent) throws RemoteException;
}
