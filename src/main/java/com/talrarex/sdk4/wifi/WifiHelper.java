/*
 * Exposes Wi-Fi client and hotspot controls as plain Java calls. Almost all of them go to the
 * Wi-Fi manager interface from XbhAidlApi, while IPv6 lookup and two hotspot calls go to a
 * separate manager singleton. Network settings cross this boundary as strings:
 * connectNetworkByConfig parses a string into a WifiConfig before sending it, and getWifiConfig
 * turns the returned WifiConfig into a string, both through WifiConfigUtil. The class keeps no
 * state. After a RemoteException the AIDL-backed methods print the trace and return a fixed
 * fallback: false for booleans, -1 for ints, "" for most strings, and null for getWifiConfig and
 * loadCertificates.
 */
package com.talrarex.sdk4.wifi;

import android.os.RemoteException;

import com.zalmevik.hotel.HisenseManager;
import com.talrarex.unf4.utils.WifiConfigUtil;

import xbh.platform.aidl.XbhAidlApi;
import xbh.platform.aidl.bean.WifiConfig;

public class WifiHelper {
	/**
	 * Log tag for this helper; the methods shown print stack traces instead of logging with it.
	 */
	private static final String TAG = "XBH-SDK-WifiHelper";

	public WifiHelper() {
	}

	public boolean getWifiEnabled() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiEnabled();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setWifiEnabled(boolean enabled) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiEnabled(enabled);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isWifiConnected() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().isWifiConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getDisableReason(String securitytype, int nRetry) {
		try {
			// Both arguments reach the service unchanged; -1 also stands for a failed remote call,
			// so check for it before treating the value as a reason.
			return XbhAidlApi.getInstance().getWifiManagerInterface().getDisableReason(securitytype, nRetry);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public boolean connectOpenNetwork(String ssid) {
		try {
			// Only the ssid is sent, with no credentials, unlike the config-based connect below.
			return XbhAidlApi.getInstance().getWifiManagerInterface().connectOpenNetwork(ssid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean connectNetwork(int networkId) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().connectNetwork(networkId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean connectNetworkByConfig(String strConfig) {
		// Parsing runs outside the try, so an exception from WifiConfigUtil reaches the caller
		// instead of becoming false, and whatever the parser returns is sent as it is.
		final WifiConfig config = WifiConfigUtil.parseWifiConfig(strConfig);
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().connectNetworkByConfig(config);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean disconnectWifi(int nRetry) {
		try {
			// nRetry is forwarded unchanged; this helper puts no limits on it.
			return XbhAidlApi.getInstance().getWifiManagerInterface().disconnectWifi(nRetry);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean removeNetwork(int netId) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().removeNetwork(netId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getCapability(String scanResult) {
		try {
			// scanResult is a plain string, not a scan-result object, and -1 doubles as the
			// failure value.
			return XbhAidlApi.getInstance().getWifiManagerInterface().getCapability(scanResult);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String securityToString(String capability) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().securityToString(capability);
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiConfig(String scanResultSecurity, int scanResultPrevNetWorkId) {
		try {
			// The conversion by WifiConfigUtil also runs inside the try, but only RemoteException
			// is caught, so an exception thrown while converting reaches the caller.
			return WifiConfigUtil.toJsonWifiConfig(XbhAidlApi.getInstance().getWifiManagerInterface().getWifiConfig(scanResultSecurity, scanResultPrevNetWorkId));
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String loadCertificates(boolean isLocal) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().loadCertificates(isLocal);
		} catch (RemoteException e) {
			e.printStackTrace();
			// Null here, not "" as in most string getters, marks a failed call.
			return null;
		}
	}

	public String getWifiPasswd() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiPasswd();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public boolean setWifiDHCP() {
		try {
			// DHCP takes no arguments; setWifiStatic below passes all five address strings through
			// without checking them here.
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiDHCP();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setWifiStatic(String ip, String mask, String gateway, String dns1, String dns2) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiStatic(ip, mask, gateway, dns1, dns2);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getWifiMode() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiMode();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiMacAddr() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiMacAddr();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiIPAddress() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiIPAddress();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiIPv6Address() {
		// Goes to the other manager with no try, so any exception it throws reaches the caller,
		// unlike the IPv4 getters that fall back to "".
		return HisenseManager.getInstance().getWifiIPv6Address();
	}

	public String getWifiMask() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiMask();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiGateWay() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiGateWay();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiDNS1() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiDNS1();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiDNS2() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiDNS2();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public boolean isWifiApSupport() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().isWifiApSupport();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setWifiApEnable(boolean enable) {
		try {
			// This call goes through the AIDL interface, while setCustomWifiApEnable below goes to
			// the other manager.
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiApEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setCustomWifiApEnable(boolean enable) {
		boolean bRet = false;
		try {
			// Catches every Exception, not just RemoteException, and bRet keeps its initial false
			// when one is thrown.
			bRet = HisenseManager.getInstance().setCustomWifiApEnable(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public boolean setWifiApEnableByConfig(String ssid, String password, int model, int band) {

		// No exception handling here: a failure in the other manager propagates, and ssid,
		// password, model and band are passed on unchanged.
		return HisenseManager.getInstance().setWifiApEnableByConfig(ssid, password, model, band);
	}

	public boolean getWifiApEnable() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getWifiApSSID() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApSSID();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getWifiApPasswd() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApPasswd();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public int getWifiApAllowedKeyManagement() {
		try {
			// -1 is the failure fallback, shared by the channel getters below.
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApAllowedKeyManagement();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int getWifiApChannel() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int getWifiApSupportChannel() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApSupportChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getWifiApMacAddress() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApMacAddress();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

	public boolean setWifiApBlackList(String ipAddr, boolean block) {
		try {
			// block decides whether ipAddr is blocked or unblocked; nothing here checks that
			// ipAddr is a valid address.
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiApBlackList(ipAddr, block);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getAvailableNetworkType() {
		try {
			// -1 also stands for a failed remote call.
			return XbhAidlApi.getInstance().getWifiManagerInterface().getAvailableNetworkType();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public boolean setWifiApShareEnable(boolean enable) {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().setWifiApShareEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean getWifiApShareEnable() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApShareEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean clearWifiApSharingEnable() {
		try {
			// Clearing sharing is a separate remote call from setWifiApShareEnable(false); this
			// helper does not link the two.
			return XbhAidlApi.getInstance().getWifiManagerInterface().clearWifiApSharingEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String getWifiApIpaddress() {
		try {
			return XbhAidlApi.getInstance().getWifiManagerInterface().getWifiApIpaddress();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}

}
