/*
 * Callback contract for meter results: every method reports success as a boolean, and several also
 * carry charge, product, account and timing values as ints, strings or raw byte arrays.
 */
package com.sollator.bluetoothjar.utils;

public interface WaterCodeListener {
	public void caijishujuOnback(boolean isok, String TAC_time, int charge, int totelstepsNum, int mproductid, String totelstepsNumString, int  stepNumber, String totalMinutlString, String perStepNumString, String productid, String stopcount);
	public void jieshufeilvOnback(boolean isok, int maccountid);
	public void xiafafeilvOnback(boolean isok);
	public void fanhuicunchuOnback(boolean isok);
	public void chaxueNewshebeiOnback(boolean isok, int charge, int totelstepsNum, int mproductid, int maccountid, byte[] TAC_timeBuffer, byte[] TAC_timeString, int MacType, int macArea, int TAC_PayMoney, int autoTime);
	public void startDeal(boolean isok);
	public void stopDeal(boolean isok);
}
