package com.bravaro.dev.android.service;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.HTTPJsonException;
import com.bravaro.dev.android.util.RestURL;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AgentProfileService extends ZMService {
	private static final AgentProfileService INSTANCE = new AgentProfileService();
	private static final int NO_NEW_AGENT_PROFILE = 700;
	
	private AgentProfileService() {
		super("AgentProfileService", 30, TimeUnit.MINUTES);
	}
	
	public static AgentProfileService getInstance() {
		return INSTANCE;
	}
	
	@Override
	void process() throws Exception {
		final long currentVersion = AgentProfile.getInstance().getVersion();
		try {
			final JSONObject json = ZMIOUtil.getJson(RestURL.getAgentProfile(currentVersion));
			AgentProfile.getInstance().updateAgentProfile(json);
		}
		catch (HTTPJsonException iE) {
			if (!ZMUtil.hasZMErrorCode(iE, NO_NEW_AGENT_PROFILE)) {
				throw iE;
			}
		}
	}
	
	@Override
	void init() {}
}
