package com.bravaro.dev.android;

import android.content.Intent;
import android.view.View;
import android.widget.ViewFlipper;

import com.bravaro.dev.android.testing.Host;
import com.bravaro.dev.android.util.ZMUtil;

import org.robolectric.RuntimeEnvironment;

/** A player that has paired (credentials and seed media meta stored as GenTokenActivity does), started on MediaActivity. */
final class PairedPlayer {
    private PairedPlayer() {
    }

    static final String ORG = "t6-org";

    /** Stores what a completed pairing stores: token and org, orientation, the seed media meta. */
    static void pair() throws Exception {
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        Preference.getInstance().setTokenCUnique("t6-token", ORG);
        AgentPref.getInstance().setOrientation(0);
        ZMUtil.createDummyMMJSON(0, "Europe/Berlin UTC+01:00");
    }

    static MediaActivity launch(Host host) throws Exception {
        pair();
        return (MediaActivity) host.launch(MediaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class));
    }

    /** The view the media flipper shows now. */
    static View shown(Host host) {
        ViewFlipper f = host.current.findViewById(R.id.flipper);
        return f == null ? null : f.getCurrentView();
    }
}
