package com.bravaro.dev.android.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the device's part for a TextureView, which gets its SurfaceTexture from the window's hardware renderer
 * (its first frame drawn) and which Robolectric draws none of: the texture is made once the view is attached to a
 * window, and its listener (a video player's) told, so a video decoder has a surface to render its frames on.
 * TextureView releases it on detaching, as on Android. Registered for every run in robolectric.properties.
 */
@Implements(TextureView.class)
public class ShadowSurfaceTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        if (view.getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(false);
            reflector(TextureViewReflector.class, view).setSurface(texture);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture texture);
    }
}
