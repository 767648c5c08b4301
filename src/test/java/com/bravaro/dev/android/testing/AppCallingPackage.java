package com.bravaro.dev.android.testing;

import android.content.ContentProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * The caller that a content provider sees. Under Robolectric the app is the only process, so a query comes from
 * the app's own package, as the app's own queries do on Android; Robolectric's shadow gives none unless told.
 * A test may still name another caller (setCallingPackage).
 */
@Implements(ContentProvider.class)
public class AppCallingPackage extends ShadowContentProvider {
    private String callingPackage;

    @Override
    public String setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
        return callingPackage;
    }

    @Implementation
    @Override
    protected String getCallingPackage() {
        return callingPackage != null ? callingPackage : RuntimeEnvironment.getApplication().getPackageName();
    }
}
