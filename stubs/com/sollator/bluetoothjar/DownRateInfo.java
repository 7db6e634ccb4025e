/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): the tariff that
 * CMDUtils.xiafafeilv sends. Money values are in thousandths.
 */
package com.sollator.bluetoothjar;

public class DownRateInfo {
	public String ConsumeDT;
	public int UseCount;
	public int PerMoney;
	public int ParaTypeID;
	public int Rate1;
	public int Rate2;
	public int Rate3;
	public int MinTime;
	public int MinMoney;
	public int ChargeMethod;
	public int MinChargeUnit;
	public int AutoDisConTime;
}
