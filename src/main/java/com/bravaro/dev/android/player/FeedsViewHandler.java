/*
 * Drives a ViewSwitcher through the posts of a feed, capped at maxPost items. load and showNext
 * take the next post and give it, with the hidden switcher view, to the subclass's populateView.
 * They flip the switcher whether that succeeds or fails, and once the cap or the feed runs out,
 * showNext calls onComplete instead. Text sizing runs lazily in pre-draw listeners kept in
 * preDrawList, which are removed before each advance and on clearResource. createViewHandler picks
 * the RSS, Instagram or general social subclass from the feed type.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.media.Feeds;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.util.ImageEffects;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.jdeferred.Promise;
import org.json.JSONObject;

abstract class FeedsViewHandler {

    private static final String TAG = FeedsViewHandler.class.getName();
    private final ViewSwitcher switcher;
    /**
     * Upper bound on posts shown per run, read from the metadata key "maxPost" with a default of
     * 10.
     */
    private final int maxPost;
    private final Enumeration<Feeds.FeedData> feedEnumerator;
    final Context ctx;
    final Feeds feeds;
    private final MediaHandler.Props props;
    private final OnFeedChangeListener listener;
    private ImageEffects effects;
    /**
     * Counts posts taken through next; items skipped by setIndex are not counted.
     */
    private int playedCount;
    protected final Typeface face;
    private List<ZMIOUtil.Tuple<View, ViewTreeObserver.OnPreDrawListener>> preDrawList;

    FeedsViewHandler(Context ctx, Feeds feeds, LayoutInflater inflater, ViewSwitcher switcher,
                     MediaHandler.Props props, OnFeedChangeListener listener) {
        this.ctx = ctx;
        this.switcher = switcher;
        this.feeds = feeds;
        this.feedEnumerator = feeds.getEnumerator();
        this.props = props;
        this.listener = listener;
        JSONObject metaData = feeds.getMetaData();
        this.maxPost = metaData != null ? metaData.optInt("maxPost", 10) : 10;
        this.preDrawList = new ArrayList<>();
        // Each view the switcher needs is inflated from the subclass layout without attaching it,
        // since the switcher adds it itself.
        switcher.setFactory(() -> inflater.inflate(getLayoutId(), switcher, false));
        face = Typeface.createFromAsset(ctx.getAssets(), "www/common/fonts/fontello.ttf");
    }

    protected int getApproxSize() {
        return feeds.getApproxSize();
    }

    protected void setIndex(int index) {
        // Skips only when index is below the approximate size and stops early if the enumeration
        // ends; index 3 with size 10 discards three posts.
        if (index < getApproxSize()) {
            int i = 0;
            while (i < index && feedEnumerator.hasMoreElements()) {
                // Skip till given index
                feedEnumerator.nextElement();
                i++;
            }
        }
    }

    private Promise<Void, Throwable, Void> _showNext() {
        return populateView((ConstraintLayout) switcher.getNextView(), next());
    }

    abstract Promise<Void, Throwable, Void> populateView(ConstraintLayout view, Feeds.FeedData fData);

    protected int getBGColor() {
        return ImageUtil.convertHTMLColorCode(feeds.getMetaData(), "bgcolor", "#000000");
    }

    protected int getTextColor() {
        return ImageUtil.convertHTMLColorCode(feeds.getMetaData(), "primaryText", "#ffffff");
    }

    /**
     * Builds the shared effects once, then only updates orientation and gradient colors. The
     * gradient runs from the background color with alpha cleared to the full color, so 0xFF123456
     * starts at 0x00123456.
     */
    final ImageEffects gocDefaultImageEffects(boolean isPortrait, int bgColor) {
        if (effects == null)
            effects = new ImageEffects.Builder().fitXY(true).blur(13).gradient(0.7f, 0, Color.BLACK, isPortrait).build();
        effects.setIsPortrait(isPortrait).setGStartColor(bgColor & 0x00FFFFFF).setGEndColor(bgColor);
        return effects;
    }

    void showNext() {
        // Listeners of the outgoing post are removed first so they stop resizing views being
        // replaced.
        clearListeners();
        if (hasNext())
            _showNext().then((Void aVoid) -> switcher.showNext()).fail(throwable -> {
                LogHandler.e(TAG, "showNext", "Exception showNext", throwable);
                switcher.showNext();
            });
        else {
            listener.onComplete();
        }
    }

    boolean isPortrait() {
        // A square area counts as landscape.
        return props.getHeight() > props.getWidth();
    }

    private void emptyFeeds() {
        while (hasNext()) next();
    }

    private void clearListeners() {
        if (preDrawList == null) return;
        for (ZMIOUtil.Tuple<View, ViewTreeObserver.OnPreDrawListener> tuple : preDrawList) {
            tuple.t1.getViewTreeObserver().removeOnPreDrawListener(tuple.t2);
        }
        preDrawList.clear();
    }

    void clearResource() {
        try {
            // Draining the posts makes hasNext false; listeners are then detached, and errors are
            // only logged.
            emptyFeeds();
            clearListeners();
            preDrawList = null;
        } catch (Exception e) {
            LogHandler.e(TAG, "clearResource", "Exception while clearing resource", e);
        }
    }

    private boolean hasNext() {
        // Posts stop at maxPost even when the feed has more.
        return playedCount < maxPost && feedEnumerator.hasMoreElements();
    }

    private Feeds.FeedData next() {
        playedCount++;
        return feedEnumerator.nextElement();
    }

    void clearOldView(View view) {
        // The listener is told first, then the subclass clears the old view.
        listener.onFeedChanged();
        _clearOldView((ConstraintLayout) view);
    }

    abstract void _clearOldView(ConstraintLayout view);

    abstract int getLayoutId();

    final void setText(TextView tView, CharSequence text, int percentFactor, boolean limitLines) {
        // Ignores null views, null text and the literal text "null". After setting the text, a
        // pre-draw callback sizes it to percentFactor percent of the smaller content dimension,
        // e.g. 400 x 120 px at 50 gives 60 px. With limitLines, it also caps lines at height
        // divided by line height. The last sized height sits in a one-element array so resizing
        // happens once per height. If the view still has no height after 25 tries, lines are
        // capped at 5.
        if (text != null && tView != null && !text.equals("null")) {
            Integer[] predrawCount = new Integer[]{-1};
            tView.setText(text);
            ViewTreeObserver.OnPreDrawListener listener = ZMUtil.registerPreDrawEvent(tView, currentTry -> {
                if (tView.getHeight() > 0) {
                    if (predrawCount[0] == tView.getHeight()) return true;
                    int contentHeight = tView.getMeasuredHeight() - tView.getCompoundPaddingBottom() - tView.getCompoundPaddingTop();
                    int contentWidth = tView.getMeasuredWidth() - tView.getCompoundPaddingLeft() - tView.getCompoundPaddingRight();
                    int calTextSize = contentWidth > contentHeight ? ((contentHeight * percentFactor) / 100) : ((contentWidth * percentFactor) / 100);
                    tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calTextSize);
                    if (limitLines)
                        tView.setMaxLines(tView.getHeight() / tView.getLineHeight());
                    predrawCount[0] = tView.getHeight();
                    return true;
                } else if (currentTry > 25) {
                    if (limitLines)
                        tView.setMaxLines(5);
                    return true;
                }
                return false;
            });
            preDrawList.add(new ZMIOUtil.Tuple<>(tView, listener));
        }
    }

    final Promise<Void, Throwable, Void> load() {
        // Rejects with EmptyFeed when no post can be shown; otherwise it populates and shows the
        // first post, logging a failure but still flipping the switcher.
        if (!hasNext()) {
            return ZMDeferredObject.getRejectedPromise(new ExceptionSuit.EmptyFeed(feeds.name));
        }
        return _showNext().then(aVoid -> {
            switcher.showNext();
        }).fail(e -> {
            switcher.showNext();
            LogHandler.e(TAG, "load", "Exception in load", e);
        });
    }

    static FeedsViewHandler createViewHandler(Context context, Feeds feeds, LayoutInflater inflater,
                                              ViewSwitcher switcher, MediaHandler.Props props,
                                              OnFeedChangeListener listener) {
        // Any type other than RSS or INSTAGRAM gets the general social handler.
        if (feeds.type == FeedsHandler.FeedType.RSS)
            return new RSSViewHandler(context, feeds, inflater, switcher, props, listener);
        else if (feeds.type == FeedsHandler.FeedType.INSTAGRAM)
            return new InstaViewHandler(context, feeds, inflater, switcher, props, listener);
        else
            return new SocialViewHandler(context, feeds, inflater, switcher, props, listener);
    }

    /**
     * Implemented by the player: onFeedChanged after each view change, onComplete when no posts
     * remain.
     */
    public interface OnFeedChangeListener {

        void onFeedChanged();

        void onComplete();
    }
}
