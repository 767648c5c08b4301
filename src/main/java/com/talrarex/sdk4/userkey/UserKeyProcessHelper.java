/*
 * Forwards key, touch and gesture requests to the user-key service reached through XbhAidlApi, and
 * looks up that interface from the singleton on every call instead of keeping it. Nothing is
 * stored here, so instances are interchangeable and calls can come in any order; an unRegister
 * call should pass the same listener object that was given to its matching register call. Each
 * method catches only RemoteException, prints the stack trace and falls back to false, null or
 * nothing, so a failed remote call looks like a negative answer. Any other exception reaches the
 * caller.
 */
package com.talrarex.sdk4.userkey;

import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import xbh.platform.aidl.XbhAidlApi;
import xbh.platform.aidl.bean.GestureAction;
import xbh.platform.aidl.bean.KeyInfo;
import xbh.platform.aidl.listener.ICustomBehaviorKeyListener;
import xbh.platform.aidl.listener.IUserKeyProcessListener;

public class UserKeyProcessHelper {
	/**
	 * Log tag for this helper; the methods shown print stack traces instead of logging with it.
	 */
	private static final String TAG = "XBH-SDK-UserKeyProcessHelper";

	public UserKeyProcessHelper() {
	}

	public boolean registerUserKeyProcessListener(IUserKeyProcessListener l) {
		try {
			// The boolean is whatever the service reports, and false also covers a
			// RemoteException, so a caller cannot tell a refusal from a lost connection.
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().registerUserKeyProcessListener(l);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean unRegisterUserKeyProcessListener(IUserKeyProcessListener l) {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().unRegisterUserKeyProcessListener(l);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean registerCustomBehaviorKeyListener(ICustomBehaviorKeyListener l) {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().registerCustomBehaviorKeyListener(l);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean unRegisterCustomBehaviorKeyListener(ICustomBehaviorKeyListener l) {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().unRegisterCustomBehaviorKeyListener(l);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void processImmediately(KeyInfo keyInfo) {
		try {
			// No result comes back, so a failed delivery of keyInfo shows up only in the printed
			// stack trace.
			XbhAidlApi.getInstance().getUserKeyProcessInterface().processImmediately(keyInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public List<String> getHotKeyList() {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().getHotKeyList();
		} catch (RemoteException e) {
			e.printStackTrace();
			// Null, not an empty list, marks a failed remote call, so callers that iterate the
			// result must check for it.
			return null;
		}
	}

	public boolean interceptKeyEvent(KeyEvent keyEvent) {
		try {
			// The service decides from keyEvent whether it is intercepted; after a RemoteException
			// the answer is false, so callers see the event as not intercepted.
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().interceptKeyEvent(keyEvent);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isKeyPad(String paramString) {
		try {
			// paramString goes to the service unchanged, and false here can mean "not a key pad"
			// or a failed call.
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().isKeyPad(paramString);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isIrKey(String paramString) {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().isIrKey(paramString);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 将多指触摸和悬浮触摸事件回传到服务端
	 */
	public void onPointerEvent(MotionEvent event) {
		try {
			XbhAidlApi.getInstance().getUserKeyProcessInterface().onPointerEvent(event);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 得到所有手势
	 */
	public List<GestureAction> getAllGestureAction() {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().getAllGestureAction();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached only after a RemoteException, because the try block returns on success.
		return null;
	}

	/**
	 * 得到某个手势
	 * @param type
	 */
	public GestureAction getGestureAction(int type) {
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().getGestureAction(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached only when the remote call threw; a null that the service itself returns for type
		// is passed back from inside the try.
		return null;
	}

	/**
	 * 添加手势
	 * @param gestureActions
	 */
	public void addGestureAction(GestureAction[] gestureActions) {
		try {
			// Add, delete and update each send the whole array in one remote call and return
			// nothing, so the caller cannot learn from this helper whether the change was applied.
			XbhAidlApi.getInstance().getUserKeyProcessInterface().addGestureAction(gestureActions);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除手势
	 * @param gestureActions
	 */
	public void deleteGestureAction(GestureAction[] gestureActions) {
		try {
			XbhAidlApi.getInstance().getUserKeyProcessInterface().deleteGestureAction(gestureActions);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新手势
	 * @param gestureActions
	 */
	public void updateGestureAction(GestureAction[] gestureActions) {
		try {
			XbhAidlApi.getInstance().getUserKeyProcessInterface().updateGestureAction(gestureActions);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 禁用或者启用某个手势
	 * @param gestureType
	 * @param gestureArea
	 * @param disable
	 */
	public void setGestureDisable(int gestureType, int gestureArea, boolean disable) {
		try {
			// gestureType and gestureArea together pick what is switched, and isGestureDisable
			// reads the same pair back.
			XbhAidlApi.getInstance().getUserKeyProcessInterface().setGestureDisable(gestureType, gestureArea, disable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 判断某个手势区域是否被禁用
	 * @param gestureType
	 * @param gestureArea
	 */
	public boolean isGestureDisable(int gestureType, int gestureArea){
		try {
			return XbhAidlApi.getInstance().getUserKeyProcessInterface().isGestureDisable(gestureType, gestureArea);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A failed call reads as "not disabled", so a lost connection makes every gesture area
		// look enabled.
		return false;
	}
}
