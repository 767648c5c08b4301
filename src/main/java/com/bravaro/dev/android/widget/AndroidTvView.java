/*
 * Shows an HDMI input through the platform TV input framework. init picks the first HDMI input
 * that is a passthrough, not hidden and has a parent id. It then tunes to that input's passthrough
 * channel URI, sets volume from the mute flag, and reports success or a missing input to the
 * listener. destroy resets the view and logs any error, and isSurfaceActive always returns true.
 */
package com.bravaro.dev.android.widget;

import android.content.Context;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;

import java.util.List;

public class AndroidTvView extends TvView implements HDMIInView {

    private static final String TAG = "com.bravaro.dev.android.widget.AndroidTvView";

    public AndroidTvView(Context context) {
        super(context);
    }

    public AndroidTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AndroidTvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private TvInputInfo getHDMIInput() {
        // The order of getTvInputList decides which input wins when several qualify, since the
        // loop stops at the first match.
        TvInputManager tvInputManager =  (TvInputManager) getContext().getSystemService(Context.TV_INPUT_SERVICE);
        List<TvInputInfo> list = tvInputManager.getTvInputList();
        boolean connected;
        boolean isHidden;
        TvInputInfo selectedHdmiinfo = null;
        for (TvInputInfo info: list){
            if(info.getType() != TvInputInfo.TYPE_HDMI) continue;
            connected = info.isPassthroughInput();
            // isHidden(Context) and loadCustomLabel exist only from API 24, so on older devices
            // every input counts as visible.
            isHidden = Build.VERSION.SDK_INT > 23? info.isHidden(getContext()):false;
            if (Build.VERSION.SDK_INT > 23) {
                info.loadCustomLabel(getContext());
            }
            info.loadLabel(getContext());
            // Inputs without a parent id are skipped even when they are passthrough and visible.
            boolean validParentId = info.getParentId() != null;
            if(connected && !isHidden && validParentId){
                selectedHdmiinfo = info;
                break;
            }
        }
        LogHandler.i(TAG, "getHDMIInput", "Selecting id=" + (selectedHdmiinfo == null? "null": selectedHdmiinfo.getId()));
        return selectedHdmiinfo;
    }

    public void init(EventListener ev, boolean mute) {
        TvInputInfo hdmiInput = getHDMIInput();
        if(hdmiInput == null) {
            ev.onError(new ExceptionSuit.ZMRuntimeException("HDMI Input not available"));
            return;
        }
        // Routes unhandled key and motion events to TvView's own onUnhandledInputEvent.
        setOnUnhandledInputEventListener(super::onUnhandledInputEvent);
        getTracks(TvTrackInfo.TYPE_AUDIO);
        Uri channelUrl = TvContract.buildChannelUriForPassthroughInput(hdmiInput.getId());
        tune(hdmiInput.getId(), channelUrl);
        // setStreamVolume takes 0 to 1, so muted gives silence and unmuted full volume.
        setStreamVolume(mute? 0f: 1f);
        // Called right after tune is requested, without waiting for the input to report video.
        ev.onActive();
    }

    public void destroy() {
        try {
            // reset releases the current session. Errors are only logged, so destroy does not
            // throw.
            reset();
            setOnUnhandledInputEventListener(null);
        } catch (Exception e) {
            LogHandler.e(TAG,"destroy", "Error during destroy", e);
        }
    }

    @Override
    public boolean isSurfaceActive() {
        return true;
    }

}
