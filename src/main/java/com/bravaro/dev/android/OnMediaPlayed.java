package com.bravaro.dev.android;

interface OnMediaPlayed {
	void updateEpoch();
}
