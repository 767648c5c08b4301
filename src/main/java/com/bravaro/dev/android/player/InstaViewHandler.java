/*
 * Fills the insta layout for one feed entry: a logo glyph drawn in the handler's typeface, the
 * entry text, and a banner image. All of them are coloured with the handler's background and text
 * colours.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.media.Feeds;
import com.bravaro.dev.android.util.ImageUtil;

import org.jdeferred.Promise;

class InstaViewHandler extends FeedsViewHandler {

    InstaViewHandler(Context context, Feeds feeds, LayoutInflater layoutInflater, ViewSwitcher viewSwitcher, MediaHandler.Props props, OnFeedChangeListener onFeedChange) {
        super(context, feeds, layoutInflater, viewSwitcher, props, onFeedChange);
    }

    @Override
    int getLayoutId() {

        return R.layout.insta;
    }

    @Override
    Promise<Void, Throwable, Void> populateView(ConstraintLayout layout, Feeds.FeedData data) {
        TextView logo = (TextView) layout.findViewById(R.id.logo);
        TextView textView = (TextView) layout.findViewById(R.id.data);
        logo.setTypeface(face);
        // Concatenating with an empty string turns fontCode into the logo's text, drawn in the
        // face typeface.
        logo.setText(""+feeds.type.fontCode);
        int bgColor = getBGColor();
        layout.setBackgroundColor(bgColor);
        int clr = getTextColor();
        textView.setTextColor(clr);
        logo.setTextColor(clr);

        // Text is set only when present and not the literal string "null"; otherwise the view
        // keeps the empty text left by _clearOldView.
        if (data.content != null && !data.content.equals("null"))
            textView.setText(data.content);
        ImageView banner = (ImageView) layout.findViewById(R.id.banner);
        // Returns the image effect's promise, so the caller can wait until the banner is drawn.
        return ImageUtil.addEffect(ctx, banner, data.contentImg, gocDefaultImageEffects(true, bgColor));
    }

    @Override
    void _clearOldView(ConstraintLayout viewById) {
        // Empties the banner and text so a reused layout shows nothing from the previous entry.
        ImageView banner = (ImageView) viewById.findViewById(R.id.banner);
        banner.setImageDrawable(null);
        ((TextView)viewById.findViewById(R.id.data)).setText("");
    }
}
