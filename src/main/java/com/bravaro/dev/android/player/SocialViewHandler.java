/*
 * Fills one social-post item view: background, guideline positions, banner image, user avatar,
 * handle, post text and a time line prefixed with the feed type's fontCode. Content counts as
 * empty when it is null or the literal string "null". In that case the banner guideline goes to
 * 100% and the avatar, handle and text are left unset. Image work returns promises that are
 * collected in an array and combined by ZMUtil.resolve into the returned promise. _clearOldView
 * blanks every filled view before reuse.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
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
import com.bravaro.dev.android.util.ZMUtil;

import org.jdeferred.Promise;

class SocialViewHandler extends FeedsViewHandler {

  SocialViewHandler(Context ctx, Feeds feeds, LayoutInflater inflater, ViewSwitcher switcher,
                            MediaHandler.Props props, OnFeedChangeListener listener) {
    super(ctx, feeds, inflater, switcher, props, listener);
  }

  /**
   * The banner guideline sits at 100% for empty content, otherwise 50% portrait or 60% landscape.
   * The text and meta guidelines move right of the image (52%/62% and 62%/72%) only when a content
   * image exists, else 5% and 12%.
   */
  private void reArrangeGuideline(ConstraintLayout parent, Feeds.FeedData feed, boolean contentEmpty) {
    boolean port = isPortrait();
    Guideline g = parent.findViewById(R.id.bannerGL);
    if (contentEmpty) {
      g.setGuidelinePercent(1f);
    } else {
      g.setGuidelinePercent(port ? .5f : .6f);
    }

    if (feed.contentImg != null) {
      ((Guideline)parent.findViewById(R.id.textGLStart)).setGuidelinePercent(port ? .52f : .62f);
      ((Guideline)parent.findViewById(R.id.metaVGL)).setGuidelinePercent(port ? .62f : .72f);
    } else {
      ((Guideline)parent.findViewById(R.id.textGLStart)).setGuidelinePercent(.05f);
      ((Guideline)parent.findViewById(R.id.metaVGL)).setGuidelinePercent(.12f);
    }
  }

  private boolean isContentEmpty(Feeds.FeedData feed) {
    return (feed.content == null || feed.content.equals("null"));
  }

  @Override Promise<Void, Throwable, Void> populateView(ConstraintLayout parent,
                                                               Feeds.FeedData feed) {
    boolean emptyContent = isContentEmpty(feed);
    boolean hasImage = (feed.contentImg != null);

    int bg = getBGColor();
    int textColor = getTextColor();

    parent.setBackgroundColor(bg);
    reArrangeGuideline(parent, feed, emptyContent);

    ImageView b = parent.findViewById(R.id.banner);
    ImageView u = parent.findViewById(R.id.user);

    TextView handle = parent.findViewById(R.id.handleName);
    TextView time = parent.findViewById(R.id.createdTime);
    time.setTypeface(face);
    TextView data = parent.findViewById(R.id.data);


    handle.setTextColor(textColor);
    time.setTextColor(textColor);
    data.setTextColor(textColor);

    // Slots are sized for the cases that fill them. Image plus content uses two slots, banner at 0
    // and avatar at 1. Image only uses one slot for the banner. Content only uses one slot for the
    // avatar at index 0, because promiseIndex was not advanced.
    Promise[] promises = new Promise[(hasImage && (!emptyContent)) ? 2 : 1];
    int promiseIndex = 0;
    if (hasImage) {
      promises[promiseIndex++] = ImageUtil.addEffect(ctx, b, feed.contentImg, gocDefaultImageEffects(isPortrait(), bg));
    }
    if (!emptyContent) {
      promises[promiseIndex] = ImageUtil.setRounded(u, feed.userImg);
      // The numeric argument is 11 beside an image and 8 without one.
      setText(data, feed.content, hasImage ? 11 : 8, true);
      setText(handle, feed.userName, 77, false);
    }

    // Set for every item, unlike the handle and text, which depend on content being present.
    setText(time, feeds.type.fontCode + " " + ZMUtil.timeAgo(feed.createdAt), 70, false);

    return ZMUtil.resolve(promises);
  }

  @Override int getLayoutId() {
    return isPortrait() ? R.layout.social_port : R.layout.social;
  }

  @Override void _clearOldView(ConstraintLayout currentView) {
    ((ImageView)currentView.findViewById(R.id.banner)).setImageDrawable(null);
    ((ImageView)currentView.findViewById(R.id.user)).setImageDrawable(null);
    ((TextView) currentView.findViewById(R.id.handleName)).setText("");
    ((TextView) currentView.findViewById(R.id.createdTime)).setText("");
    ((TextView) currentView.findViewById(R.id.data)).setText("");
  }
}
