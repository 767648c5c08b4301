/*
 * Schedules display power on and off by sending intents that carry a date and time, and clears
 * that schedule with a separate broadcast. The single instance is created eagerly when the class
 * loads.
 */
package com.bravaro.dev.android.vendor;

import android.content.Context;
import android.content.Intent;

import com.bravaro.dev.android.LogHandler;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class T972AmlogicCmdCtrl extends AbstractGenericCmdCtrl {
	private static final String TAG =
			T972AmlogicCmdCtrl.class.getName();
	private static final T972AmlogicCmdCtrl INSTANCE = new T972AmlogicCmdCtrl();
	
	static T972AmlogicCmdCtrl getInstance() {
        return INSTANCE;
    }
    
    private T972AmlogicCmdCtrl() {
    }
	
	@Override
	public void setScreenOFF(final Context context, final long nextOn) throws Exception {
		// The power-off is set 15 seconds ahead. If nextOn is not later than that, for example
		// only 10 seconds away, nothing is scheduled and only an error is logged.
		final long offOn = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
		if (offOn >= nextOn) {
			LogHandler.e(TAG, "setScreenOFF", "offTime >= nextOn " + offOn + " >= " + nextOn);
			return;
		}
		// The power-on request is sent before the power-off one, each as an ordered broadcast with
		// no receiver permission required.
		Intent i = createPowerOnOffIntent(nextOn, true);
		context.sendOrderedBroadcast(i, null);

		i = createPowerOnOffIntent(offOn, false);
		context.sendOrderedBroadcast(i, null);
		LogHandler.i(TAG, "setScreenOFF", "offTime " + offOn + " nextOn " + nextOn);
	}

	private Intent createPowerOnOffIntent(long timeMillis, boolean isOn) {
		Intent i = new Intent("android.intent.action.setpoweronoff");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		i.putExtra("year", c.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January is sent as 0; every field is taken in the
		// default time zone.
		i.putExtra("month", c.get(Calendar.MONTH));
		i.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
		i.putExtra("hour", c.get(Calendar.HOUR_OF_DAY));
		i.putExtra("minute", c.get(Calendar.MINUTE));
		// 1 marks a power-on time and 2 a power-off time.
		i.putExtra("mAttribute", isOn ? 1 : 2);
		return i;
	}

	@Override
	public void clearPowerSchedule(final Context context) {
		Intent i = new Intent("android.intent.action.clearpoweronoff");
		context.sendBroadcast(i);
		LogHandler.i(TAG, "setScreenOFF", "notified clear power on/off");

	}

	@Override
	public boolean supportsPanelOff() {
		return false;
	}
}
