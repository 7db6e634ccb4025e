/*
 * Holds one socket address and one HTTP address, and converts between that pair and a bracketed
 * text form. parse trims the text and strips one outer pair of brackets. It then splits on commas
 * and passes the first one or two pieces to setProperty, which files each piece by its scheme
 * prefix. toString writes the non-empty fields back as "[socket,http]", which is the form parse
 * reads.
 */
package fox.core.comm;

import fox.core.util.StringUtil;

public class Address {
	private String socketAddress;
	private String httpAddress;
	
	public Address() {}
	public Address(String socketAddress, String httpAddress) {
		this.socketAddress = socketAddress;
		this.httpAddress = httpAddress;
	}
	
	public boolean isSSLSocket() {
		return socketAddress != null && socketAddress.startsWith("sslsocket");
	}
	
	public String getSocketAddress() {
		return socketAddress;
	}
	public void setSocketAddress(String socketAddress) {
		this.socketAddress = socketAddress;
	}
	public boolean isSSLHttp() {
		return httpAddress != null && httpAddress.startsWith("https");
	}
	public String getHttpAddress() {
		return httpAddress;
	}
	public void setHttpAddress(String httpAddress) {
		this.httpAddress = httpAddress;
	}
	
	public String toString() {
		boolean hasSocketAddress = false;
		StringBuilder buff = new StringBuilder();
		buff.append("[");
		
		if(socketAddress != null && socketAddress.length() != 0) {
			buff.append(socketAddress);
			hasSocketAddress = true;
		}
		
		if(httpAddress != null && httpAddress.length() != 0) {
			if(hasSocketAddress) {
				buff.append(",");
			}
			buff.append(httpAddress);
		}
		buff.append("]");
		
		return buff.toString();
	}
	
	public static Address parse(String address) {
		Address ret = null;
		if(address == null) {
			return ret;
		}
		address = address.trim();
		int len = address.length();
		if(len == 0) {
			return ret;
		}
		
		if(address.charAt(0) == '['
			&& address.charAt(len -1)  == ']') {
			address = address.substring(1, len -1);
		}
		ret = new Address();
		
		String[] arr = StringUtil.split(address, ",");
		
		if(arr.length == 2) {
			ret.setProperty(arr[0]);
			ret.setProperty(arr[1]);
		} else {
			ret.setProperty(arr[0]);
		}

		return ret;
	}
	
	private void setProperty(String address) {
		
		if(address.startsWith("socket://")) {
			this.socketAddress = address;
		} else if(address.startsWith("sslsocket://")) {
			this.socketAddress = address;
		} else if(address.startsWith("http://")) {
			this.httpAddress = address;
		} else if(address.startsWith("https://")) {
			this.httpAddress = address;
		} else {
			if (this.socketAddress == null) {
				this.socketAddress = "socket://" + address;
			}
			
			boolean isNum = StringUtil.isNumber(address);
			
			if (isNum) {
				// a bare port: reuse the host of the socket address, which may have no port
				int end = this.socketAddress.lastIndexOf(':');
				int beg = this.socketAddress.lastIndexOf('/');
				
				beg = beg + 1;
				if (end < beg) {
					end = this.socketAddress.length();
				}
				
				String ip = this.socketAddress.substring(beg, end);
				this.httpAddress = "http://" + ip + ":" + address;
			} else {
				this.httpAddress = "http://" + address;
			}
		}
	}
}
