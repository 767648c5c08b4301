/*
 * Forwards device provisioning requests to the burning interface of the XbhAidlApi singleton.
 * These requests write a MAC address, serial number or HDCP key, read key names and extension-IC
 * versions, and start and poll extension-IC upgrades. The interface is fetched again on every call
 * and no state is kept, so the methods can be called in any order. A RemoteException is printed
 * and replaced by a fallback: an empty string, false or -1. clearHdcpKey instead goes to a
 * separate manager singleton and catches any Exception.
 */
package com.talrarex.sdk4.burning;

import android.os.RemoteException;

import com.zalmevik.hotel.HisenseManager;

import xbh.platform.aidl.XbhAidlApi;

public class BurningHelper {
    private static final String TAG = "XBH-SDK-" + BurningHelper.class.getSimpleName();

    /**
     * 烧录网卡Mac地址
     * @param macString mac地址字符串，烧录前转换为大写
     */
    public void BurningMacAddr(String macString){
        try {
            // The address is upper-cased first, so "a1:b2:c3:d4:e5:f6" and "A1:B2:C3:D4:E5:F6" are
            // written the same way. A null macString throws NullPointerException here, and the
            // RemoteException handler does not catch it.
            XbhAidlApi.getInstance().getBurningInfoInterface().burningMacAddr(macString.toUpperCase());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * 烧录系统序列号
     * @param serialNumber 序列号字符串
     */
    public void Burningserialnumber(String serialNumber){
        try {
            XbhAidlApi.getInstance().getBurningInfoInterface().burningserialnumber(serialNumber);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 烧录HDCP密钥
     * @param keyName HDCP密钥文件名称
     * @param hdcpVer hdcp版本
     */
    public void burnHdcpByName(String keyName,int hdcpVer){
        try {
            XbhAidlApi.getInstance().getBurningInfoInterface().burnHdcpByName(keyName,hdcpVer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定HDCP密钥名称
     * @param hdcpVer hdcp版本
     * @return 密钥名称字符串，失败返回空字符串
     */
    public String getHdcpKeyName(int hdcpVer){
        try {
            return XbhAidlApi.getInstance().getBurningInfoInterface().getHdcpKeyName(hdcpVer);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only after a RemoteException, so an empty result may mean the call failed.
        return "";
    }

    /**
     * 获取扩展IC版本信息
     * @param icId icId
     * @return 去除首尾空白的版本字符串，失败返回空字符串
     */
    public String getExtendIcVer(int icId){
        try {
            // The returned text is trimmed, so " V1.2\n" comes back as "V1.2".
            return XbhAidlApi.getInstance().getBurningInfoInterface().getExtendIcVer(icId).trim();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 升级扩展IC
     * @return 失败返回false
     */
    public boolean upgradeExtendIc(String path,boolean bForceUpgrade,int icId){
        try {
            return XbhAidlApi.getInstance().getBurningInfoInterface().upgradeExtendIc(path,bForceUpgrade,icId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /***
     * 获取扩展IC升级状态
     * @return 升级状态，调用失败返回-1
     */
    public int getUpgradeExtIcState(int icId){
        // Preset to -1 so that -1 is what a failed call returns. The assignment below replaces it
        // only when the remote call succeeds.
        int state=-1;
        try {
            state = XbhAidlApi.getInstance().getBurningInfoInterface().getUpgradeExtIcState(icId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * 清除HDCP密钥
     */
    public void clearHdcpKey(){
        try {
            // Goes to a different manager than the burning interface and catches every Exception,
            // so runtime failures are printed and not thrown.
            HisenseManager.getInstance().clearHdcpKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
