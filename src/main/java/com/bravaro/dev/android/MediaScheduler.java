package com.bravaro.dev.android;

import com.bravaro.dev.android.util.ZMIOUtil;

interface MediaScheduler {
	public void getNextMedia (ZMIOUtil.Holder<MediaWrapper, TickerAgent> iMedHolder);
}
