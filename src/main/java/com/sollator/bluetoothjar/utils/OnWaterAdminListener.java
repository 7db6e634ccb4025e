/*
 * Callback contract for admin operations: three callbacks report success with product and account
 * ids, and settingDeciveType reports only success.
 */
package com.sollator.bluetoothjar.utils;

public interface OnWaterAdminListener {
    public void xiafaxiangmuOnback(boolean isok, int mproductid, int maccountid);
    public void qingchushebeiOnback(boolean isok, int mproductid, int maccountid);
    public void chaxueshebeiOnback(boolean isok, int mproductid, int maccountid);
    public void settingDeciveType(boolean isok);
}
