package com.bravaro.dev.android.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.LogoManager;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.player.MediaPlayer;
import com.bravaro.dev.android.schedule.MediaAgentFactory;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.StorageUtil;
import com.bravaro.dev.android.util.ZMUtil;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The playback screen as MediaActivity.createMediaHandler builds it (the activity_media layout, the
 * schedule agent, the flipper and the ticker frame), playing the media-meta JSON that a test writes
 * where the content sync stores it. What MediaHandler plays is seen through its StateChangeObserver.
 */
public final class PlayScreen {
    public final Host host = new Host();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Names of the media MediaHandler started playing, and of those that failed, in order. */
    public final List<String> played = new CopyOnWriteArrayList<>();
    public final List<String> failed = new CopyOnWriteArrayList<>();
    public MediaHandler handler;

    public PlayScreen() throws Exception {
        ContextHolder.getInstance().setContext(activity.getApplicationContext());
        StoragePaths.init(StorageUtil.getExternalBase(activity), StorageUtil.getInternalBase(activity));
        if (!LogHandler.isInit()) {
            LogHandler.init(LogHandler.LogType.APP, null);
        }
        activity.setContentView(R.layout.activity_media);
    }

    /** The example display's settings with this request, stored as the sync stores them. */
    public static void writeMeta(String request) throws Exception {
        JSONObject meta = new JSONObject(FileUtils.readFileToString(
                new File("stubs/server/example/displays.json"), StandardCharsets.UTF_8));
        meta.put("request", new JSONObject(request));
        FileUtils.write(ZMUtil.getMediaMetaFile(), meta.toString(), StandardCharsets.UTF_8);
    }

    /** Stores a media file where the sync downloads the media of media_list. */
    public static void writeMedia(String mediaJson, byte[] content) throws Exception {
        FileUtils.writeByteArrayToFile(new File(ZMUtil.getMediaPath(new Structure.Media(new JSONObject(mediaJson)))), content);
    }

    public static byte[] examplePng() throws Exception {
        return FileUtils.readFileToByteArray(new File("stubs/server/example/media/101.png"));
    }

    public MediaHandler start() throws Exception {
        MediaHandler[] self = new MediaHandler[1];
        LogoManager logo = new LogoManager() {
            @Override
            public void showLogo() {
            }

            @Override
            public void removeLogo() {
            }
        };
        handler = new MediaHandler(activity, (ViewFlipper) activity.findViewById(R.id.flipper),
                MediaAgentFactory.createMediaAgent(() -> self[0].interruptCurrent()),
                activity.getLayoutInflater(), logo, (FrameLayout) activity.findViewById(R.id.tickerFrame));
        self[0] = handler;
        handler.setStateChangeObserver(new MediaHandler.StateChangeObserver() {
            @Override
            public void beforePrepare(MediaPlayer<? extends View> p, MediaWrapper mw) {
            }

            @Override
            public void beforeShowNext(MediaPlayer<? extends View> p, MediaWrapper mw) {
            }

            @Override
            public void beforePlay(MediaPlayer<? extends View> p, MediaWrapper mw) {
                played.add(mw.getMedia().getName());
            }

            @Override
            public void beforeTriggerNext(MediaPlayer<? extends View> p, MediaWrapper mw) {
            }

            @Override
            public void onFail(MediaPlayer<? extends View> p, MediaWrapper mw, Throwable ex) {
                failed.add(mw.getMedia().getName());
            }
        });
        handler.start();
        return handler;
    }

    public boolean run(long ms, BooleanSupplier until) throws Exception {
        return host.run(ms, until);
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    /** The text of every TextView shown under the view (the shown child of a flipper or switcher). */
    public static String texts(View v) {
        if (v instanceof ViewAnimator) {
            return ((ViewAnimator) v).getCurrentView() == null ? "" : texts(((ViewAnimator) v).getCurrentView());
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}
