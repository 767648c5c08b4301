/*
 * Bridges a PixelCopy finish callback to a CompletableFuture: when the copy ends, the int result
 * code is boxed and completes the held future. A thread waiting on that future can then block with
 * a timeout until the copy is done.
 */
package com.bravaro.dev.android.util;

import android.view.PixelCopy;

import java.util.concurrent.CompletableFuture;

public final class PixelCopyCapture$$ExternalSyntheticLambda5 implements PixelCopy.OnPixelCopyFinishedListener {
    public final CompletableFuture future;

    public PixelCopyCapture$$ExternalSyntheticLambda5(CompletableFuture future) {
        this.future = future;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        this.future.complete(result);
    }
}
