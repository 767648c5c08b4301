package com.bravaro.dev.android.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.bravaro.dev.android.R;
import com.bravaro.dev.android.testing.PlayScreen;
import com.bravaro.dev.android.widget.HDMIInSurfaceView;
import com.bravaro.dev.android.widget.MstarHDMIInSurfaceView;
import com.bravaro.dev.android.widget.RtkHDMIInSurfaceView;
import com.mstar.android.tv.TvCommonManager;
import com.mstar.android.tvapi.common.vo.TvOsType.EnumInputSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * A LIVE_TV media shows the HDMI input through the widget of the box's vendor for its duration,
 * then the next item follows; a device without HDMI-in shows a Toast and skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayTest {
    private static final String RED = "{\"id\":\"101\",\"name\":\"red.png\",\"type\":\"IMAGE\",\"resource\":{}}";

    private static PlayScreen play(String manufacturer) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        PlayScreen screen = new PlayScreen();
        PlayScreen.writeMedia(RED, PlayScreen.examplePng());
        PlayScreen.writeMeta("{\"playlist\":[{\"name\":\"Main\",\"pl_id\":1,\"plm_list\":["
                + "{\"play_order\":1,\"duration\":3,\"media\":\"401\"},{\"play_order\":2,\"duration\":30,\"media\":\"101\"}]}],"
                + "\"media_list\":[{\"id\":\"401\",\"name\":\"hdmi\",\"type\":\"LIVE_TV\",\"resource\":{}}," + RED + "],"
                + "\"campaign\":{}}");
        screen.start();
        return screen;
    }

    /** Shows the HDMI input: the widget gets its surface as Android gives it, then plays for its 3 s. */
    private static void showsHdmiIn(PlayScreen screen, Class<? extends HDMIInSurfaceView> widget) throws Exception {
        assertTrue(screen.run(10000, () -> screen.played.contains("hdmi")));
        ViewGroup frame = (ViewGroup) ((ViewFlipper) screen.view(R.id.flipper)).getCurrentView();
        assertEquals(widget, frame.getChildAt(0).getClass());
        HDMIInSurfaceView view = (HDMIInSurfaceView) frame.getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
        }
        assertTrue(view.isSurfaceActive());
        assertTrue(screen.run(10000, () -> screen.played.contains("red.png")));
        assertTrue(screen.failed.isEmpty());
    }

    @Test
    public void realtekBoxShowsTheHdmiInput() throws Exception {
        showsHdmiIn(play("realtek"), RtkHDMIInSurfaceView.class);
    }

    @Test
    public void mstarBoxShowsTheHdmiInputInItsPip() throws Exception {
        // the TV was left on its HDMI source
        TvCommonManager.getInstance().setInputSource(EnumInputSource.E_INPUT_SOURCE_HDMI);
        showsHdmiIn(play("mstar"), MstarHDMIInSurfaceView.class);
    }

    @Test
    public void deviceWithoutHdmiInToastsAndSkipsToTheNextItem() throws Exception {
        PlayScreen screen = play("Google");
        assertTrue(screen.run(15000, () -> screen.played.contains("red.png")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Live TV not supported"));
        assertEquals(1, screen.played.size());
    }
}
