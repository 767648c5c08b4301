/*
 * Shows the welcome screen before MainActivity. With a stored token and the welcome animation
 * turned off, it opens MainActivity at once. Otherwise it animates the image, greeting and
 * tagline, then opens MainActivity after 3000 ms when no token is stored or 1500 ms when one is.
 */
package com.bravaro.dev.android;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bravaro.dev.android.media.Display;
import com.bravaro.dev.android.util.PooledExecutors;

public class WelcomeActivity extends ZMActivity {

    private static final int FIRST_TIME_ANIM_DURATION = 3000;
    private static final int NORMAL_ANIM_DURATION = 1500;

    @Override
    protected void onCreateSafe(@Nullable Bundle savedInstanceState) {
        startAnimAndMainActivity();
    }

    @Override
    protected void clearResource(){
        //nothing to clear
    }

    private void startAnimAndMainActivity() {

        String token = Preference.getInstance().getToken();
        // An empty token marks a first launch and gets the longer animation; the token must be
        // non-null.
        int animDuration = token.isEmpty() ? FIRST_TIME_ANIM_DURATION : NORMAL_ANIM_DURATION;

        if (!token.isEmpty() && !Display.getDisplay().showWelAnim()) {
            super.startNextActivity(MainActivity.class);
            return;
        }
        setContentView(R.layout.activity_welcome);
        String appName = getString(R.string.app_name);

        TextView welcomeText = findViewById(R.id.welcomeText);
        TextView taglineText = findViewById(R.id.taglineText);
        ImageView ellipseImage = findViewById(R.id.ellipseImage);

        welcomeText.setText(getString(R.string.welcome_greetings, appName));

        Animation zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_and_fade);
        ellipseImage.setVisibility(View.VISIBLE);
        ellipseImage.startAnimation(zoomAnimation);

        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        welcomeText.startAnimation(fadeInAnimation);

        // The tagline starts fading in 800 ms after setup and takes 500 ms.
        PooledExecutors.getUIHandler().postDelayed(() -> taglineText.animate().alpha(1f).setDuration(500L).start(), 800);

        // Posted on the shared UI handler; with a stored token this fires after 1500 ms.
        PooledExecutors.getUIHandler().postDelayed(()->startNextActivity(MainActivity.class), animDuration);
    }
}
