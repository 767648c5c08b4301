/*
 * Scrolls a single line of ticker text, mixed with inline images, across a frame layout. _prepare
 * pulls the items from the subclass's getTickers, colors the background and places or hides the
 * logo, and rejects when there are no items. _play joins the items into one styled string, sizes
 * the text from the player height and measures it. It then derives a duration from the travel
 * distance and starts an endlessly repeating linear slide. The diff promise is resolved by a
 * delayed callback or killed by stop, and emptyTicker drains the shared enumeration so no items
 * remain.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.CenteredImageSpan;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMIOUtil;

import java.io.IOException;
import java.util.Enumeration;

import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTickerPlayer extends MediaPlayer<FrameLayout> {

    private static final String TAG = AbstractTickerPlayer.class.getName();
    /**
     * Milliseconds spent per density-independent pixel of travel; a smaller value scrolls faster,
     * so FAST uses 5 and SLOW 10.
     */
    private static final int ONE_PIX_SPEED_SLOW = 10;
    private static final int ONE_PIX_SPEED_MEDIUM = 8;
    private static final int ONE_PIX_SPEED_FAST = 5;
    private static final float INLINE_LOGO_HEIGHT_MULTIPLIER = 1.00f;
    /**
     * Text size is 70% of the player height in pixels, for example 60 px for an 86 px tall player
     * (86 * 0.7 = 60.2).
     */
    private static final float TICKER_FONT_FACTOR = 0.7f;
    private static final float INLINE_LOGO_FACTOR = TICKER_FONT_FACTOR;
    private final TextView tView;
    private final ImageView logo;
    /**
     * Promise returned by _play; it is recreated on each play and either resolved by the delayed
     * callback or passed to raiseKillPlay on stop.
     */
    private ZMDeferredObject<Void, Throwable, Void> diff;
    /**
     * Filled in _prepare and consumed once by getAllHeaders; each tuple holds the text in t1 and
     * an optional inline image in t2.
     */
    private Enumeration<ZMIOUtil.Tuple<String, Bitmap>> tickers;

    AbstractTickerPlayer(Context context, FrameLayout frameLayout, MediaHandler.Props props, MediaWrapper mw) {
        super(context, frameLayout, props, mw);
        tView = frameLayout.findViewById(R.id.ticker_text);
        logo = frameLayout.findViewById(R.id.ticker_logo);
    }

    private void applyTickerTextSizing(int height) {
        tView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * TICKER_FONT_FACTOR);
    }

    protected int getBGColor() {
        JSONObject json = getMetaJson();
        return ImageUtil.convertHTMLColorCode(json, "bgcolor", "#000000");
    }

    /**
     * "fast" and "medium" are matched case-insensitively; a missing meta object gives medium, and
     * any other value falls back to slow.
     */
    protected int getOnePixelSpeed() {
        JSONObject json = getMetaJson();
        String speed = "medium";
        if (json != null) {
            speed = json.optString("speed", speed);
        }
        int onePixSpeed;
        if (speed.equalsIgnoreCase("fast")) {
            onePixSpeed = ONE_PIX_SPEED_FAST;
        } else if (speed.equalsIgnoreCase("medium")) {
            onePixSpeed = ONE_PIX_SPEED_MEDIUM;
        } else {
            onePixSpeed = ONE_PIX_SPEED_SLOW;
        }
        return onePixSpeed;
    }

    protected int getTextColor() {
        JSONObject json = getMetaJson();
        return ImageUtil.convertHTMLColorCode(json, "primaryText", "#ffffff");
    }

    /**
     * The surface is always colored; the player view and its parent are colored only when the
     * parent is a View.
     */
    private void setBgColor() {
        int color = getBGColor();
        view.findViewById(R.id.surface).setBackgroundColor(color);
        if (view.getParent() instanceof View) {
            view.setBackgroundColor(color);
            ((View) view.getParent()).setBackgroundColor(color);
        }
    }

    protected int getSeparatorColor() {
        return ImageUtil.convertHTMLColorCode(getMetaJson(), "separatorColor", "#FFFFA500");
    }

    /**
     * Appends the three-character separator " * " and styles exactly those three characters italic
     * in the separator color; getAllHeaders relies on that length when it removes a trailing
     * separator.
     */
    private void appendStar(SpannableStringBuilder builder) {
        builder.append(" * ");
        builder.setSpan(new StyleSpan(Typeface.ITALIC), builder.length() - 3, builder.length(), 0);
        builder.setSpan(new ForegroundColorSpan(getSeparatorColor()), builder.length() - 3, builder.length(), 0);
    }

    /**
     * cursor records the kind of the previous item: -1 for none, 0 for text only, 1 for text with
     * an image. A text item gets a trailing separator whenever more items remain. An image item
     * removes the separator before it and leads with four spaces, and the third space carries the
     * image span. For [A, B with image, C] the result is "A    B * C". The enumeration is
     * exhausted afterwards, so this runs once per prepare.
     */
    private CharSequence getAllHeaders() {
        ZMIOUtil.Tuple<String, Bitmap> tuple;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int cursor = -1;
        while (tickers.hasMoreElements()) {
            tuple = tickers.nextElement();
            if (tuple.t2 == null) {
                if (cursor == 1) {
                    appendStar(builder);
                }
                builder.append(tuple.t1);
                if (tickers.hasMoreElements()) {
                    appendStar(builder);
                }
                cursor = 0;
            } else {
                if (cursor == 0) {
                    builder = builder.replace(builder.length() - 3, builder.length(), "");
                }
                int sIndex = builder.length();
                builder.append("    ").append(tuple.t1);
                builder.setSpan(new CenteredImageSpan(context, tuple.t2, 1, INLINE_LOGO_HEIGHT_MULTIPLIER), sIndex + 2, sIndex + 3, 0);
                // Pads the end of the string when the last item carries an image.
                if (!tickers.hasMoreElements()) builder = builder.append("           ");
                cursor = 1;
            }
        }
        return builder;
    }

    @Override
    protected final Promise<Void, Throwable, Void> _prepare() {
        Promise<Void, Throwable, Void> promise;
        try {
            tickers = getTickers();
            if (tickers.hasMoreElements()) {
                setBgColor();
                setLogo(isDirRightToLeft());
                promise = ZMDeferredObject.getResolvedPromise(null);
            } else {
                // With no items the logo surface is hidden and the feed is rejected as empty,
                // naming the media.
                _setLogo(null, false);
                promise = ZMDeferredObject.getRejectedPromise(
                        new ExceptionSuit.EmptyFeed(mw.getMedia().getName()));
            }
        } catch (Exception e) {
            promise = ZMDeferredObject.getRejectedPromise(e);
        }
        return promise;
    }

    /**
     * A non-null bitmap is shown in the logo view, and for left-to-right text the logo and surface
     * are moved to the end edge; a null bitmap hides the whole surface.
     */
    private void _setLogo(Bitmap bmp, boolean isDirRightToLeft) {
        if (bmp != null) {
            logo.setImageBitmap(bmp);
            if (!isDirRightToLeft) {
                setGravityEnd(logo.getLayoutParams());
                setGravityEnd(view.findViewById(R.id.surface).getLayoutParams());
            }
        } else {
            view.findViewById(R.id.surface).setVisibility(View.GONE);
        }
    }

    private void setLogo(boolean isDirRightToLeft) {
        _setLogo(getLogo(), isDirRightToLeft);
    }

    /**
     * Changes gravity only for FrameLayout parameters and leaves other layout types untouched.
     */
    private void setGravityEnd(ViewGroup.LayoutParams params) {
        if (params instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams) params).gravity = Gravity.END;
    }

    /**
     * Returns the animation duration in milliseconds: the travel distance (text width plus view
     * width) converted to dp and multiplied by the per-dp time. For 900 px of text, a 1100 px
     * view, density 2 and medium speed: 2000 / 2 * 8 = 8000 ms.
     */
    private int getTextSpeed(int textWidth) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) ((textWidth + view.getWidth()) / metrics.density) * getOnePixelSpeed();
    }

    private int calculateTextWidth() {
        // Measuring with unspecified specs yields the text's natural width. Taking the maximum
        // with the current width and writing it into the layout params keeps a long line from
        // being clipped.
        tView.measure(0, 0);
        int textWidth = Math.max(tView.getMeasuredWidth(), tView.getWidth());

        ViewGroup.LayoutParams params = tView.getLayoutParams();
        params.width = textWidth;
        tView.setLayoutParams(params);
        return textWidth;
    }

    public void updateTickerTextHeight(int height) {
        applyTickerTextSizing(height);
    }

    @Override
    protected final Promise<Void, Throwable, Void> _play(DurationListener listener) {
        diff = new ZMDeferredObject<>();
        // The text must be sized and filled before calculateTextWidth, because the measured width
        // depends on both.
        applyTickerTextSizing((int) props.getHeight());
        tView.setTextColor(getTextColor());
        tView.setText(getAllHeaders());
        int textWidth = calculateTextWidth();
        long duration = getTextSpeed(textWidth);
        // The listener gets whole seconds, truncated, so 8500 ms reports 8.
        long durationInSec = duration / 1000;
        listener.duration((int) durationInSec);
        tView.setSelected(true);
        Rect localRect = new Rect();
        tView.getGlobalVisibleRect(localRect);
        // Initialize a new TranslateAnimation object.
        float from_x = -textWidth;
        int to_x = view.getWidth();
        if (isDirRightToLeft()) {
            from_x = view.getWidth();
            to_x = -textWidth;
        }
        TranslateAnimation slide =
                new TranslateAnimation(from_x, to_x, 0, 0);
        slide.setDuration(duration);
        // Restarting forever with a linear interpolator gives a constant-speed loop; the play
        // result does not wait on the animation.
        slide.setRepeatMode(Animation.RESTART);
        slide.setInterpolator(new LinearInterpolator());
        slide.setRepeatCount(Animation.INFINITE);
        slide.setFillAfter(true);
        tView.startAnimation(slide);
        postDelayed(() -> {
            // Resolves only if still pending, so a promise already killed by stop is left alone,
            // and then clears the ticker.
            if (diff.isPending()) {
                diff.resolve(null);
                emptyTicker();
            }
        }, durationInSec);
        return diff;
    }

    @Override
    protected final void _pause() {
        // Pausing is not supported; both pause hooks throw AbstractMethodError.
        throw new AbstractMethodError();
    }

    @Override
    protected final void _releasePause() {
        throw new AbstractMethodError();
    }

    /**
     * Stops the animation, blanks the text and drains any remaining items; a null enumeration, as
     * before prepare, is tolerated.
     */
    private void emptyTicker() {
        tView.clearAnimation();
        tView.setText("");
        while (tickers != null && tickers.hasMoreElements())
            tickers.nextElement();
    }

    @Override
    protected final void stop() {
        emptyTicker();
        raiseKillPlay(diff);
    }

    @Override
    protected final Promise<Void, Throwable, Void> destroyPlayer() {
        emptyTicker();
        return ZMDeferredObject.getResolvedPromise(null);
    }

    /**
     * Subclasses supply the logo image, the meta JSON (which may be null), the text and image
     * items and the scroll direction.
     */
    abstract Bitmap getLogo();

    abstract JSONObject getMetaJson();

    abstract Enumeration<ZMIOUtil.Tuple<String, Bitmap>> getTickers() throws IOException, JSONException;

    abstract boolean isDirRightToLeft();
}
