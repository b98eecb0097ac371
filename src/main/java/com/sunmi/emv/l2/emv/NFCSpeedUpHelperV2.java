/*
 * Runs the parent NFC flow but queues this helper without first notifying the listener that card
 * data exchange is complete.
 */
package com.sunmi.emv.l2.emv;

public class NFCSpeedUpHelperV2 extends NFCHelperV2 {

	private static final String TAG = "NFCSpeedUpHelperV2";
	
	NFCSpeedUpHelperV2(EMVTransDataV2Ex emvTransData, EMVOptHelperV2 emvOptHelper) {
		super(emvTransData, emvOptHelper);
	}

	@Override
	protected void execute(int readDataCode) {
		if (cvmPreProcess(readDataCode)) {
			executor.execute(this);
		}
	}
	
}
