/*
 * Fills one RSS feed item's view. populateView first moves the layout guidelines, depending on
 * whether the item has a content image and whether a logo was loaded. It then colours the
 * background and text and fills the title, logo and relative time. It returns a promise that
 * settles when the banner image work finishes, or one already resolved when there is no image.
 * _clearOldView blanks the banner, title and time so a reused layout shows nothing stale.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.media.Feeds;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMUtil;

import org.jdeferred.Promise;

class RSSViewHandler extends FeedsViewHandler {

  /**
   * Loaded once per handler from the feed id and shared by every item. It may be null, in which
   * case populateView sets a null bitmap and reArrangeGuideline moves the logo guideline.
   */
  private final Bitmap logo;

  RSSViewHandler(Context ctx, Feeds feeds, LayoutInflater inflater, ViewSwitcher switcher,
                 MediaHandler.Props props, OnFeedChangeListener listener) {
    super(ctx, feeds, inflater, switcher, props, listener);
    logo = ImageUtil.getRSSLogo(feeds.feedId);
  }

  /**
   * Both branches set the banner guideline, to 60% with a content image and 13% without, so a
   * reused layout never keeps the previous item's split. logoHGLEnd is touched only when there is
   * no logo.
   */
  private void reArrangeGuideline(ConstraintLayout parent, Feeds.FeedData feed) {
    if (feed.contentImg != null) {
      ((Guideline)parent.findViewById(R.id.bannerGL)).setGuidelinePercent(.6f);
    } else {
      ((Guideline) parent.findViewById(R.id.bannerGL)).setGuidelinePercent(.13f);
    }
    if (logo == null) {
      ((Guideline)parent.findViewById(R.id.logoHGLEnd)).setGuidelinePercent(isPortrait() ? .6f : .1f);
    }
  }

  @Override Promise<Void, Throwable, Void> populateView(ConstraintLayout parent,
                                                               Feeds.FeedData feed) {
    reArrangeGuideline(parent, feed);
    ImageView b = parent.findViewById(R.id.banner);
    ImageView l = parent.findViewById(R.id.rss_logo);

    int bg = getBGColor();
    int textColor = getTextColor();

    TextView t = parent.findViewById(R.id.title);
    parent.setBackgroundColor(bg);
    t.setTextColor(textColor);
    TextView c = parent.findViewById(R.id.createdTime);
    c.setTextColor(textColor);

    // Stays null when the item has no content image, meaning no image work was started.
    ZMDeferredObject<Void, Throwable, Void> deferred = null;
    if (feed.contentImg != null) {
      deferred = ImageUtil.addEffect(ctx, b, feed.contentImg, gocDefaultImageEffects(isPortrait(), bg));
    }

    boolean port = isPortrait();

    setText(t, feed.title, 10, false);
    // A TextView only runs a marquee while it is selected.
    t.setSelected(true);
    l.setImageBitmap(logo);
    // The numeric argument is 40 in portrait and 60 in landscape.
    setText(c, ZMUtil.timeAgo(feed.createdAt), port ? 40 : 60, false);

    // Callers always receive a promise, even with nothing pending.
    if (deferred == null) {
      return ZMDeferredObject.getResolvedPromise(null);
    }
    return deferred;
  }

  @Override int getLayoutId() {
    return isPortrait() ? R.layout.rss_port : R.layout.rss;
  }

  @Override void _clearOldView(ConstraintLayout currentView) {
    ((ImageView)currentView.findViewById(R.id.banner)).setImageDrawable(null);
    ((TextView) currentView.findViewById(R.id.title)).setText("");
    // Null-checked, so a layout without a createdTime view is tolerated.
    TextView time = currentView.findViewById(R.id.createdTime);
    if (time != null) time.setText("");
  }
}
