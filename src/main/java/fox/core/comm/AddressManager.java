/*
 * Keeps two process-wide rotating lists of Address entries, one for communication and one for
 * version checks, each with its own current index. Each list loads lazily from ConfigPreference on
 * first read: the address setting is split on ';', each piece goes through Address.parse, and the
 * order is shuffled when connectPolicy is "random", which is the default. The version list falls
 * back to the communication list when no version address is configured. Callers read the current
 * entry, advance it with the next methods (which wrap to zero), or replace lists and indexes, and
 * every write goes through one shared lock.
 */
package fox.core.comm;

import fox.core.preference.ConfigPreference;
import fox.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AddressManager {
	private static List<Address> commAddressList;
	private static int commIndex;
	private static List<Address> versionAddressList;
	private static int versionIndex;
	/**
	 * The lock is reentrant because getVersionAddressList and the next methods call
	 * getCommAddressList while already holding it.
	 */
	private static Lock lock = new ReentrantLock();
	
	/**
	 * Resets the index to 0 so it points at the first entry of the new list.
	 */
	public static void setCommAddressList(List<Address> commAddressList) {
		lock.lock();
		try {
			AddressManager.commAddressList = commAddressList;
			AddressManager.commIndex = 0;
		} finally {
			lock.unlock();
		}
	}
	
	public static List<Address> getCommAddressList() {
		List<Address> ret = null;
		
		// This check runs without the lock and is repeated under it, so only one caller reads the
		// configuration.
		if (AddressManager.commAddressList != null) {
			ret = AddressManager.commAddressList;
		} else {
			lock.lock();
			try {
				if (AddressManager.commAddressList != null) {
					ret = AddressManager.commAddressList;
				} else {
					ConfigPreference pref = ConfigPreference.getInstance();
					String commonAddress = pref.getString("communication", "address", null);
					
					// With no communication address configured nothing is cached and null is
					// returned, so the next call reads the configuration again.
					if (commonAddress != null) {
						String[] commonAddressArray = StringUtil.split(commonAddress, ";");
						String connectPolicy = pref.getString("communication", "connectPolicy", "random");
						
						List<Address> commonAddressList = new ArrayList<Address>();
						
						Address address;
						for(int index = 0; index < commonAddressArray.length; index ++) {
							address = Address.parse(commonAddressArray[index]);
							commonAddressList.add(address);
						}
						
						// Shuffling happens once, at load, and later rotation follows the shuffled
						// order.
						if (commonAddressList.size() > 1 && "random".equalsIgnoreCase(connectPolicy)) {
							Collections.shuffle(commonAddressList);
						}
						
						AddressManager.commAddressList = commonAddressList;
						AddressManager.commIndex = 0;
						
						ret = commonAddressList;
					}
				}
			} finally {
				lock.unlock();
			}
		}
		
		return ret;
	}
	
	public static Address getCommAddress() {
		List<Address> addList = getCommAddressList();
		// The index is not range-checked here. Callers of setCommAddressIndex must keep it below
		// the list size. Null when no address is configured.
		return addList == null ? null : addList.get(AddressManager.commIndex);
	}
	
	
	public static int nextCommAddressIndex() {
		int ret;
		lock.lock();
		try {
			List<Address> addList = getCommAddressList();
			int len = addList.size();
			
			// The index wraps around: with three entries and index 2 the result is (2 + 1) % 3 =
			// 0.
			ret = AddressManager.commIndex = (AddressManager.commIndex + 1) % len;
		} finally {
			lock.unlock();
		}
		
		return ret;
	}
	
	public static int getCommAddressIndex() {
		return AddressManager.commIndex;
	}
	
	public static void setCommAddressIndex(int commIndex) {
		lock.lock();
		try {
			AddressManager.commIndex = commIndex;
		} finally {
			lock.unlock();
		}
	}
	
	public static void setVersionAddressList(List<Address> versionAddressList) {
		lock.lock();
		try {
			AddressManager.versionAddressList = versionAddressList;
			AddressManager.versionIndex = 0;
		} finally {
			lock.unlock();
		}
	}
	
	public static List<Address> getVersionAddressList() {
		List<Address> ret = null;
		if (AddressManager.versionAddressList != null) {
			ret = AddressManager.versionAddressList;
		} else {
			lock.lock();
			try {
				if (AddressManager.versionAddressList != null) {
					ret = AddressManager.versionAddressList;
				} else {
					List<Address> versionAddressList = null;
					
					ConfigPreference pref = ConfigPreference.getInstance();
					String versionAddress = pref.getString("version", "address", null);
					
					if (versionAddress != null) {
						String[] versionAddressArray = null;
						if (versionAddress != null) {
							versionAddressArray = StringUtil.split(versionAddress, ";");
						}
						String connectPolicy = pref.getString("version", "connectPolicy", "random");
						
						versionAddressList = new ArrayList<Address>();
						Address address;
						for(int index = 0; index < versionAddressArray.length; index ++) {
							address = Address.parse(versionAddressArray[index]);
							versionAddressList.add(address);
						}
						
						// Unlike the communication list, this list is shuffled whatever its size.
						if ("random".equalsIgnoreCase(connectPolicy)) {
							Collections.shuffle(versionAddressList);
						}
						
						AddressManager.versionAddressList = versionAddressList;
						AddressManager.versionIndex = 0;
						
						ret = versionAddressList;
					}
				}
				
				// no version address configured: fall back to the communication addresses
				if (AddressManager.versionAddressList == null) {
					// This runs under the lock, which getCommAddressList takes again. The fallback
					// is the same list object, so both names share entries but keep separate
					// indexes.
					List<Address> commAddressList = getCommAddressList();
					
					AddressManager.versionAddressList = commAddressList;
					AddressManager.versionIndex = 0;
					
					ret = AddressManager.versionAddressList;
				}
			} finally {
				lock.unlock();
			}
		}
		
		return ret;
	}
	
	public static Address getVersionAddress() {
		List<Address> addList = getVersionAddressList();
		// Like getCommAddress, this uses the stored index without a range check.
		return addList.get(AddressManager.versionIndex);
	}
	
	public static int nextVersionAddressIndex() {
		lock.lock();
		try {
			List<Address> addList = getVersionAddressList();
			int len = addList.size();
			
			AddressManager.versionIndex = (AddressManager.versionIndex + 1) % len;
		} finally {
			lock.unlock();
		}
		
		return AddressManager.versionIndex;
	}
	
	public static int getVersionAddressIndex() {
		return AddressManager.versionIndex;
	}
	
	public static void setVersionAddressIndex(int versionIndex) {
		lock.lock();
		try {
			AddressManager.versionIndex = versionIndex;
		} finally {
			lock.unlock();
		}
	}
}
