/*
 * Stand-in for the location SDK (not served by any registry here): the options LocationClient
 * reads. Options without a counterpart in the platform's LocationManager are accepted and unused.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		/**
		 * The SDK also has Battery_Saving and Device_Sensors modes.
		 */
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;
	boolean openGps;

	/**
	 * High accuracy, the only mode asked for: the GPS provider when opened, and the network one.
	 */
	public void setLocationMode(LocationMode locationMode) {
	}

	/**
	 * The platform gives WGS84 coordinates, the only system the app asks for.
	 */
	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between fixes while started.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIsNeedLocationDescribe(boolean need) {
	}

	public void setIsNeedLocationPoiList(boolean need) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}

	public void setEnableSimulateGps(boolean enable) {
	}
}
