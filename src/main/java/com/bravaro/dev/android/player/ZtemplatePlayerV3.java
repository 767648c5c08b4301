/*
 * Plays a template made of several regions. The media's id selects an entry under request.layouts
 * in the global media metadata, and each region becomes a ViewFlipper pinned between four
 * percentage guidelines, driven by its own MediaHandler. _prepare builds the regions and rejects
 * when none has media; otherwise it starts every handler and returns preDiff, which resolves once
 * every region has shown or failed its first media. _play resolves the shared handlerPrePro and
 * returns playDiff, which stop settles or which resolves after every region reports completion.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.LogoManager;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaAgent;
import com.bravaro.dev.android.schedule.MediaAgentFactory;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtemplatePlayerV3 extends MediaPlayer<ConstraintLayout> {
    private static final String TAG = ZtemplatePlayerV3.class.getName();
    /**
     * Regions at most this tall, in template units, show RSS as a ticker: a region of height 100
     * does, and one of height 200 does not.
     */
    private static final int RSS_TICKER_MAX_SIZE = 120;
    private final  ZMDeferredObject<Void, Throwable, Void> preDiff,playDiff;
    private final List<MediaHandler> mHandlerList;
    private final Structure.LayoutMeta lMeta;
    private LayoutInflater inflater;
    private LogoManager lm;
    /**
     * Starts true and is ANDed for each region, so it stays true only when every region has zero
     * media or when there are no regions at all.
     */
    private boolean hasNoMedia = true;
    /**
     * stopPlayer sets this, so the handlers are stopped at most once, whether stop or hadComplete
     * gets there first.
     */
    private boolean stopPlayerTriggered = false;
    private final ZMDeferredObject<Void, Throwable, Void> handlerPrePro;
    /**
     * Holds the regions that have reported completion. As a set, it counts a region that completes
     * twice only once.
     */
    private final Set<Structure.Layout> completedSet;

    public ZtemplatePlayerV3(Context context, ConstraintLayout view,
                             LayoutInflater inflater, MediaHandler.Props props, LogoManager lm, MediaWrapper mw) throws JSONException {
        super(context, view,props, mw);
        this.inflater = inflater;
        this.lm = lm;
        preDiff = new ZMDeferredObject<>();
        playDiff = new ZMDeferredObject<>();
        lMeta = createLayoutMeta(mw);
        mHandlerList = new ArrayList<>();
        completedSet = new HashSet<>();
        handlerPrePro = new ZMDeferredObject<>();
    }

    private Structure.LayoutMeta createLayoutMeta(MediaWrapper mw) throws JSONException {
        try {
            JSONObject request = ZMUtil.getMediaMetaData().getJSONObject("request");
            JSONObject layouts = request.getJSONObject("layouts");
            String id = mw.getMedia().getId();
            JSONObject jsonObject = layouts.getJSONObject(id);
            return new Structure.LayoutMeta(jsonObject);
        }catch (RuntimeException | JSONException e)
        {
            // JSON and runtime errors pass through unchanged. Any other exception is wrapped in
            // RuntimeException, so the method only has to declare JSONException.
            throw e;
        }catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private void inflateLayout() {
        // A one-element array used as a mutable counter, shared by the PrepareObserver of every
        // region.
        int prepCompleted[] = new int[1];
        //Non-overlay layouts first
        for(Structure.Layout  layout : lMeta.getLayouts()) {
            if(!layout.isOverlay)
                addLayoutToView(prepCompleted,layout,inflater,lm);
        }
        //Overlay Layout
        for(Structure.Layout  layout : lMeta.getLayouts()) {
            // Views added later draw above earlier siblings, so overlays added in this second pass
            // sit on top of the base regions.
            if(layout.isOverlay)
                addLayoutToView(prepCompleted,layout,inflater,lm);
        }

        // The inflater and logo manager are only needed while handlers are built, and each handler
        // has already received them.
        this.inflater = null;
        this.lm = null;
    }

    private float getWidth(Structure.Layout layout)
    {
        // Scales the region's template width to screen pixels: a 1280-pixel display, a 1920-wide
        // template and a 960-wide region give 640. getHeight does the same with heights.
        return  (float)Resources.getSystem().getDisplayMetrics().widthPixels / lMeta.getWidth()*layout.width;
    }

    private float getHeight(Structure.Layout layout)
    {
        return  (float)Resources.getSystem().getDisplayMetrics().heightPixels / lMeta.getHeight()*layout.height;
    }

    private MediaHandler createMediaHandler(int prepCompleted[], Structure.Layout layout,
                                            ViewFlipper vf,LayoutInflater inflater,
                                            LogoManager lm)
    {
        Structure.LMedia medias[] = lMeta.getMedias(layout.name);
        Arrays.sort(medias);
        boolean showRssAsTicker = layout.height <= RSS_TICKER_MAX_SIZE;
        MediaAgent agent = MediaAgentFactory.createMediaAgent(medias,
                mw.getPlName(),mw.getVdName(),
                mw.getChannelName(),layout.mStretch,layout.mute,showRssAsTicker, ()->this.hadComplete(layout));

        MediaHandler.Props mhProps = new MediaHandler.PropsBuilder()
                .setShowRSSAsTicker(showRssAsTicker)
                .setWidth(getWidth(layout))
                .setHeight(getHeight(layout))
                .setTransBack(layout.isOverlay).build();

        // The PrepareObserver receives the total region count and the shared counter, so the last
        // region to report resolves preDiff.
        MediaHandler handler = new MediaHandler(context,vf,agent,mhProps,inflater,handlerPrePro,lm,null);
        handler.setStateChangeObserver(new PrepareObserver(lMeta.getLayouts().length,prepCompleted,preDiff));
        LogHandler.i(TAG,"createMediaHandler","Created "+handler +" for layout "+layout.name);
        return handler;
    }

    private void addLayoutToView(int prepCompleted[],Structure.Layout layout, LayoutInflater inflater,LogoManager lm) {
        hasNoMedia = hasNoMedia && lMeta.getMedias(layout.name).length == 0;
        Guideline guidelineList[] = new Guideline[4];
        float GuideLeft,GuideRight,GuideTop,GuideBottom;

        // Each edge becomes a fraction of the template size. A region at left 480 with width 960
        // in a 1920-wide template gets guides at 0.25 and 0.75. A zero width gives a right guide
        // of 0, whatever the left offset.
        GuideLeft = ((layout.left ==0) ? 0 :
                (float)layout.left /lMeta.getWidth() );

        GuideRight = ((layout.width == 0)?0:
                (float)(layout.width+layout.left) /lMeta.getWidth());

        GuideTop = ((layout.top == 0)?0:
                (float)layout.top/lMeta.getHeight());

        GuideBottom = ((layout.height == 0)?0:
                (float)(layout.top+layout.height)/lMeta.getHeight());

        ViewFlipper vf = new ViewFlipper(context);
        vf.setId(View.generateViewId());

        ConstraintLayout.LayoutParams vfParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);

        // Creates guidelines in the order left, right, top, bottom. The vertical ones fix the
        // flipper's left and right edges and the horizontal ones its top and bottom, while
        // MATCH_CONSTRAINT lets the flipper stretch between them.
        for(int i = 0 ;i < guidelineList.length; i++)
        {
            guidelineList[i] = new Guideline(context);
            guidelineList[i].setId(View.generateViewId());
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT);

            switch (i)
            {
                case 0:layoutParams.guidePercent = GuideLeft;
                        layoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
                        vfParams.leftToLeft = guidelineList[i].getId();
                        break;
                case 1:layoutParams.guidePercent = GuideRight;
                    layoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
                    vfParams.rightToRight = guidelineList[i].getId();
                    break;
                case 2:layoutParams.guidePercent = GuideTop;
                    layoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
                    vfParams.topToTop = guidelineList[i].getId();
                    break;
                case 3:layoutParams.guidePercent = GuideBottom;
                    layoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
                    vfParams.bottomToBottom = guidelineList[i].getId();
                    break;
            }
            guidelineList[i].setLayoutParams(layoutParams);
            view.addView(guidelineList[i]);
        }

        vfParams.validate();

        vf.setLayoutParams(vfParams);
        mHandlerList.add(createMediaHandler(prepCompleted,layout, vf,inflater,lm));
        view.addView(vf);
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        inflateLayout();
        if(hasNoMedia) {
            // The handlers built for empty regions are dropped, so stop and destroyPlayer have
            // nothing to act on; their flippers stay in the view.
            mHandlerList.clear();
            return ZMDeferredObject.getRejectedPromise(new ExceptionSuit.ZMPlayBackException(getMedia().getName(),
                    "No media",true));
        }else {
            for (MediaHandler handler : mHandlerList)
                handler.start();

            // If the handlers have not resolved preDiff by the end of a delay of 5, this does, so
            // prepare does not wait on every region.
            postDelayed(()-> {
                if(preDiff.isPending())
                    preDiff.resolve(null);
            },5);
            return preDiff.promise();
        }
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener dl) {
        // Resolves the deferred that all handlers share. The duration listener is never called
        // here, so this player reports no duration.
        handlerPrePro.resolve(null);
         // Settled by stop or once every layout has completed
        return this.playDiff;
    }

    @Override
    protected void _pause() {
        // A template cannot be paused: both pause hooks throw.
        throw new AbstractMethodError();
    }

    @Override
    protected void _releasePause() {
        throw new AbstractMethodError();
    }

    @Override
    protected void stop() {
        // This is resolved first, even when a stop is already under way, so it is never left
        // pending.
        if(this.handlerPrePro.isPending())
            this.handlerPrePro.resolve(null);
        if(stopPlayerTriggered)
            return;
        // Once every handler has stopped, both deferreds are settled through raiseKillPlay. If any
        // handler's stop fails, both are rejected with that failure as the cause.
        stopPlayer().then(v->{
            raiseKillPlay(this.preDiff);
            raiseKillPlay(this.playDiff);
        }).fail(e-> {
            preDiff.reject(new Exception("Exception occurred while trying to stop child mediaHandlers", e));
            playDiff.reject(new Exception("Exception occurred while trying to stop child mediaHandlers", e));
        });

    }

    private Promise<Void, Throwable, Void> stopPlayer() {

        this.stopPlayerTriggered =true;
        if(this.mHandlerList.isEmpty())
            return ZMDeferredObject.getResolvedPromise(null);
        List<Promise<Void,?,Void>> promiseList =new ArrayList<>();
        for(int i = 0 ;i <mHandlerList.size()  ; i++)
        {
            MediaHandler handler = mHandlerList.get(i);
            promiseList.add(handler.stop());
        }
        return ZMUtil.resolve(promiseList.toArray((new Promise[promiseList.size()])));
    }

    @Override
    public Promise<Void, Throwable, Void> destroyPlayer() {
        // Each handler is destroyed with true and the list is then cleared, so a second call finds
        // it empty and returns a resolved promise.
        if(this.handlerPrePro.isPending())
            this.handlerPrePro.resolve(null);
        if(this.mHandlerList.isEmpty())
            return ZMDeferredObject.getResolvedPromise(null);
        List<Promise<Void,Throwable,Void>> promiseList =new ArrayList<>();
        for(int i = 0 ;i <mHandlerList.size()  ; i++)
        {
            MediaHandler handler = mHandlerList.get(i);
            promiseList.add(handler.destroy(true));
        }
        mHandlerList.clear();
        return ZMUtil.resolve(promiseList.toArray((new Promise[promiseList.size()])));
    }

    private void hadComplete(Structure.Layout layout) {
        // Completion is tracked only when props report more than one media. Once every region has
        // completed and playDiff is still pending, the handlers are stopped and playDiff resolves,
        // or it rejects with the stop failure.
        if(!props.hasOnlyOneMedia()) {
            completedSet.add(layout);
            if (completedSet.size() == this.lMeta.getLayouts().length)
                if (this.playDiff.isPending())
                    stopPlayer().then(v -> {
                        this.playDiff.resolve(null);
                    }).fail(err -> playDiff.reject(err));
        }
    }

    /**
     * Counts a region as prepared the first time its handler reports beforeShowNext or onFail.
     * When the shared counter reaches size, the prepare deferred resolves.
     */
    private static class PrepareObserver implements  MediaHandler.StateChangeObserver {
        private final int size;
        private final int prepCompleted[];
        private boolean firstMediaDone;
        private final ZMDeferredObject<Void, Throwable, Void> diff;

        private void chkAndResolvePrepareDiff(MediaPlayer<? extends View> player,MediaWrapper mw)
        {
            // firstMediaDone makes each observer add to the counter only once, so later media in
            // the same region do not inflate it. With three regions, the third distinct region to
            // report resolves diff.
            if(!firstMediaDone) {
                firstMediaDone = true;
                if (++prepCompleted[0] == size) {
                    if (diff.isPending())
                        diff.resolve(null);
                }
            }
        }

        private PrepareObserver(int size, int[] prepCompleted, ZMDeferredObject<Void, Throwable, Void> diff) {
            this.size = size;
            this.prepCompleted = prepCompleted;
            this.diff = diff;
        }

        @Override
        public void beforePrepare(MediaPlayer<? extends View > player, MediaWrapper mediaWrapper) {
        }

        @Override
        public void onFail(MediaPlayer<? extends View > mediaPlayer, MediaWrapper mW, Throwable e) {
           chkAndResolvePrepareDiff(mediaPlayer,mW);
        }

        @Override
        public void beforeShowNext(MediaPlayer<? extends View > player, MediaWrapper mW) {
            chkAndResolvePrepareDiff(player,mW);
        }

        @Override
        public void beforeTriggerNext(MediaPlayer<? extends View > player, MediaWrapper mW) {
        }

        @Override
        public void beforePlay(MediaPlayer<? extends View > player, MediaWrapper mW) {

        }
    }

}
