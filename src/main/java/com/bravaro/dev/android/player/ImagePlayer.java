/*
 * Plays a media item as a timed slideshow in an ImageSwitcher. The item can be a local image or
 * folder of images, one image fetched from a URI, or the pages of a PDF. A Blitter, chosen by
 * media type, decodes each item on an AsyncTask. When a decode finishes, the bitmap goes into the
 * switcher's hidden view and the switcher flips to it. Preparing shows the first item and resolves
 * the shared deferred. Playing swaps in a new deferred and posts the Blitter on the handler after
 * each shown item, until the items run out and the Blitter resolves it. Stopping cancels the
 * decode and rejects that deferred.
 */
package com.bravaro.dev.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.MediaHandler;
import com.bravaro.dev.android.R;
import com.bravaro.dev.android.State;
import com.bravaro.dev.android.media.Structure;
import com.bravaro.dev.android.schedule.MediaWrapper;
import com.bravaro.dev.android.util.ImageEffects;
import com.bravaro.dev.android.util.ImageUtil;
import com.bravaro.dev.android.util.PDFDecoder;
import com.bravaro.dev.android.util.ZMDeferredObject;
import com.bravaro.dev.android.util.ZMIOUtil;
import com.bravaro.dev.android.util.ZMUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.jdeferred.Promise;

public class ImagePlayer extends ViewSwitcherPlayer<FrameLayout> {
    private final ImageSwitcher imgSwitcher;
    private final Blitter blitter;
    /**
     * Deferred that the Blitter settles. During prepare it resolves once the first item is shown;
     * during play it resolves when the items run out. _play replaces it, so stop and the Blitter
     * act on the newest one.
     */
    private ZMDeferredObject<Void, Throwable, Void> diff;

    public ImagePlayer(Context ctx, FrameLayout root, MediaHandler.Props props, MediaWrapper mw) {
        super(ctx, root, (ViewSwitcher) root.findViewById(R.id.image_switcher), props, mw);
        imgSwitcher = (ImageSwitcher) root.findViewById(R.id.image_switcher);
        // Optional transparent background for the switcher, taken from the handler props.
        if (props.isTranBackground())
            imgSwitcher.setBackgroundResource(R.color.trans);
        // The Blitter is fixed for the player's life, so init in _prepare and every later step
        // share the same list and position.
        blitter = createBlitter(mw.getMedia());
        diff = new ZMDeferredObject<>();
    }

    /**
     * PDF and IMAGE_URL get their own Blitter; every other media type is read as a local file or
     * folder path.
     */
    private Blitter createBlitter(Structure.Media media) {
        if (media.getType() == Structure.MediaType.PDF)
            return new PDFBlitter();
        if (media.getType() == Structure.MediaType.IMAGE_URL)
            return new ImageURLBlitter();
        return new ImageBlitter();
    }

    @Override
    protected Promise<Void, Throwable, Void> _prepare() {
        // If init fails, the deferred is rejected here but blit still runs. The item count is then
        // 0, so run goes to finish, whose resolve is skipped because the deferred is no longer
        // pending.
        try {
            blitter.init();
            // The start position comes from getInitialItemIndex with the item count. Index 0 is
            // already the default, and each Blitter ignores an index at or past its count.
            int idx = getInitialItemIndex(blitter.getTotalCount());
            if (idx > 0)
                blitter.setPageIndex(idx);
        } catch (IOException e) {
            diff.reject(new ExceptionSuit.ZMPlayBackException(e, getMedia().getName(), e.getMessage(), true));
        }
        // blit sets firstCall, so the first decoded item resolves this prepare deferred instead of
        // scheduling another step.
        blitter.blit();
        return diff.promise();
    }

    @Override
    protected Promise<Void, Throwable, Void> _play(DurationListener durListener) {
        // The reported length is item count times per-item duration, e.g. 4 PDF pages at 10 s
        // report 40. The wait between items comes separately from calculateImageDur, in ms.
        int dur = calculateImageDur();
        durListener.duration(blitter.getTotalCount() * mw.getDuration());
        // A fresh deferred is needed because the prepare one is already resolved; from here the
        // Blitter settles this one.
        diff = new ZMDeferredObject<>();
        // The first item is already on screen from _prepare, so this first step only waits before
        // decoding the second.
        scheduleNext(dur);
        return diff.promise();
    }

    private void scheduleNext(int dur) {
        // While the state is PAUSE nothing is posted; _releasePause posts the step again.
        if (getState() == State.PAUSE) return;
        postDelayedInMs(blitter, dur);
    }

    private void scheduleNext() {
        scheduleNext(calculateImageDur());
    }

    @Override
    protected void _pause() {
        // Only the posted step is removed. A decode already in flight still completes, and its
        // onPostExecute calls scheduleNext, which posts nothing while the state is PAUSE.
        removeDelayedTask(blitter);
    }

    @Override
    protected void _releasePause() {
        // Reposts only when no decode is in flight, since a running decode schedules the next step
        // itself in onPostExecute. The delay is mw.getDuration() in seconds, converted by
        // postDelayed.
        if (blitter.pending == null || blitter.pending.getStatus() == AsyncTask.Status.FINISHED)
            postDelayed(blitter, mw.getDuration());
    }

    @Override
    public void stop() {
        // Cancels any decode first, then rejects the current deferred with KillPlayException if it
        // is still pending.
        blitter.stop();
        raiseKillPlay(diff);
    }

    @Override
    public Promise<Void, Throwable, Void> destroyPlayer() {
        // Releases the Blitter's resources without touching the deferred, and always reports
        // success.
        blitter.stop();
        return ZMDeferredObject.getResolvedPromise(null);
    }

    @Override
    protected void clearOldView(View oldView) {
        ((ImageView) oldView).setImageDrawable(null);
    }

    /**
     * Steps through the sub-items of one media item. It is a Runnable so the handler can post it;
     * each run starts at most one background decode, and that decode's result drives the next run.
     */
    private abstract class Blitter implements Runnable {
        /**
         * The decode in flight; null before the first one and after stop. _releasePause checks it.
         */
        private AsyncTask<Void, Void, ZMUtil.AsyncResult<Bitmap>> pending;
        private boolean firstCall = true;

        void stop() {
            if (pending != null)
                pending.cancel(true);
            pending = null;
        }

        boolean isFirstCall() {
            // Read-and-clear: only the first result after blit sees true, so prepare is resolved
            // once and later results schedule the next step.
            boolean tmp = firstCall;
            firstCall = false;
            return tmp;
        }

        final void blit() {
            firstCall = true;
            run();
        }

        private void notifyMediaPrepared() {
            resolve(diff);
        }

        private void finish() {
            onComplete();
            resolve(diff);
        }

        private void finish(Exception e) {
            // Errors that are not already playback exceptions are wrapped with the media name. For
            // ImageTooBig, preview looping is turned off.
            final boolean canPreviewLoop = !(e instanceof ExceptionSuit.ImageTooBig);
            Exception se = !(e instanceof ExceptionSuit.ZMPlayBackException)
                    ? new ExceptionSuit.ZMPlayBackException(e, getMedia().getName(), e.getMessage(), true, false, canPreviewLoop)
                    : e;
            reject(diff, se);
        }

        @Override
        public final void run() {
            // Once a stop has been requested, no further decode is started.
            if (stopPlayingTriggered()) return;
            try {
                // With items left, the decode runs on an AsyncTask; with none, finish resolves the
                // deferred and play ends. An exception thrown here rejects it instead.
                if (hasNext()) {
                    pending = new AsyncBlitter(this, ImagePlayer.this, needsStretch());
                    pending.execute();
                } else finish();
            } catch (Exception e) {
                finish(e);
            }
        }

        final boolean needsStretch() {
            return stretchMedia();
        }

        abstract boolean hasNext();

        abstract void init() throws IOException;

        abstract void onComplete();

        abstract Bitmap getNext() throws IOException, ExceptionSuit.ImageTooBig;

        abstract int getTotalCount();

        abstract void setPageIndex(int index);
    }

    /**
     * Holds the Blitter and player explicitly. doInBackground decodes off the main thread, and
     * onPostExecute updates the views on the main thread.
     */
    private static class AsyncBlitter extends AsyncTask<Void, Void, ZMUtil.AsyncResult<Bitmap>> {
        private final Blitter blitter;
        private final ImagePlayer player;
        private final boolean stretch;

        private AsyncBlitter(Blitter blitter, ImagePlayer player, boolean stretch) {
            this.blitter = blitter;
            this.player = player;
            this.stretch = stretch;
        }

        @Override
        protected ZMUtil.AsyncResult<Bitmap> doInBackground(Void... voids) {
            try {
                // Any exception, including the RuntimeException wrappers from ImageURLBlitter, is
                // carried back in the result rather than thrown on the worker thread.
                return new ZMUtil.AsyncResult<>(blitter.getNext());
            } catch (Exception e) {
                return new ZMUtil.AsyncResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(ZMUtil.AsyncResult<Bitmap> result) {
            // An error rejects the current deferred and ends the chain, because no next step is
            // posted.
            if (result.isError()) {
                blitter.finish(result.getError());
                return;
            }
            // The bitmap is placed in the switcher's hidden view, and showNext below flips it in.
            ImageView imageView = (ImageView) player.imgSwitcher.getNextView();
            // With stretch on, the device profile chooses between the adaptive stretch effect and
            // plain FIT_XY. Without stretch, the view's scale type is left as it is.
            if (stretch && AgentProfile.getInstance().needAdaptiveStretch()) {
                ImageUtil.addEffect(player.context, imageView, result.getResult(), ImageEffects.ADAPTIVE_STRETCH);
            }else {
                if(stretch)
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(result.getResult());
            }
            if (blitter.isFirstCall()) {
                player.imgSwitcher.showNext();
                blitter.notifyMediaPrepared();
            } else {
                player.imgSwitcher.showNext();
                player.scheduleNext();
            }
        }

    }

    /**
     * Walks a list of local image paths: either a single file or every entry of a folder.
     */
    private class ImageBlitter extends Blitter {
        private String[] imgs;
        private int count;
        private int index;

        private String[] getImgs() {
            // A path ending in .zip is read without that extension, e.g. /m/pics.zip becomes
            // /m/pics. A file gives a one-element list; otherwise the folder's entries become full
            // paths in File.list order, which is unspecified. Null means the path could not be
            // listed.
            String uri = mw.getUri();
            if (mw.getUri().endsWith(".zip"))
                uri = FilenameUtils.removeExtension(mw.getUri());
            File dir = new File(uri);
            String[] imgs;
            if (dir.isFile())
                return new String[]{uri};
            imgs = dir.list();
            if (imgs == null)
                return null;
            for (int i = 0; i < imgs.length; i++)
                imgs[i] = FilenameUtils.concat(uri, imgs[i]);
            return imgs;
        }

        @Override
        boolean hasNext() {
            return index < count;
        }

        @Override
        void onComplete() {
            imgs = null;
        }

        @Override
        int getTotalCount() {
            return count;
        }

        @Override
        void setPageIndex(int index) {
            // An index at or past count is ignored, leaving the start at 0.
            if (index < count)
                this.index = index;
        }

        @Override
        Bitmap getNext() throws IOException, ExceptionSuit.ImageTooBig {
            // Runs on the AsyncTask thread and scales to the parent view's current size. The index
            // moves on before decoding, so a failing file is not retried.
            View parent = ((View)view.getParent());
            String f = imgs[index];
            index++;
            Bitmap bitmap = ImageUtil.getResizedImage(new File(f), parent.getWidth(), parent.getHeight());
            return correctRotation(bitmap, f);
        }

        @Override
        public void init() throws IOException {
            String[] imgs = getImgs();
            // A null list becomes an IOException, which _prepare turns into a rejection.
            if (imgs == null)
                throw new IOException("Unable to list media path " + mw.getUri());
            this.count = imgs.length;
            this.imgs = imgs;
            this.index = 0;
        }

        private Bitmap correctRotation(Bitmap bitmap, String f) {
            // Rotates by the EXIF orientation tag, defaulting to UNDEFINED when the tag is absent.
            // Unreadable EXIF is logged and the bitmap is returned as decoded.
            try {
                ExifInterface exifInterface = new ExifInterface(f);
                return ImageUtil.rotateBitmap(bitmap,
                        exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED));
            } catch (IOException e) {
                LogHandler.d(ImageBlitter.class.getName(), "correctRotation", "Unable to extract Exif for path " + f, e);
                return bitmap;
            }
        }

        @Override
        public void stop() {
            // Also drops the path list.
            super.stop();
            imgs = null;
        }
    }

    /**
     * Fetches one bitmap from the media URI, so it has exactly one item and ignores page indexes.
     */
    private class ImageURLBlitter extends Blitter {
        private boolean yetToFetch = true;
        private Uri uri;

        @Override
        void init() {
            uri = Uri.parse(mw.getUri());
        }

        @Override
        boolean hasNext() {
            return yetToFetch;
        }

        @Override
        void onComplete() {
        }

        @Override
        Bitmap getNext() {
            try {
                // Cleared before the fetch, so hasNext is false afterwards whether or not the
                // fetch succeeds.
                yetToFetch = false;
                return ZMIOUtil.getObj(uri, BitmapFactory::decodeStream, null, true);
            }catch (Exception e){
                // Checked exceptions are wrapped to fit getNext's signature; AsyncBlitter catches
                // them and rejects the deferred.
                if(e instanceof RuntimeException)
                    throw ((RuntimeException) e);
                throw new RuntimeException(e);
            }
        }

        @Override
        int getTotalCount() {
            return 1;
        }

        @Override
        void setPageIndex(int index) {

        }
    }


    /**
     * Renders PDF pages one at a time; start is the next page index and pageCount comes from the
     * decoder.
     */
    private class PDFBlitter extends Blitter {
        private PDFDecoder decoder;
        int start = 0;
        int pageCount = 0;

        @Override
        boolean hasNext() {
            return start < pageCount;
        }

        @Override
        void onComplete() {
            // Closes the decoder once the last page has been shown.
            if (decoder != null) {
                decoder.close();
                decoder = null;
            }
        }

        @Override
        int getTotalCount() {
            return pageCount;
        }

        @Override
        void setPageIndex(int index) {
            if (index < pageCount)
                start = index;
        }

        @Override
        Bitmap getNext() {
            View parent = ((View)view.getParent());
            // Renders the page at the parent view's size, then advances start.
            return decoder.getPage(start++, parent.getWidth(), parent.getHeight());
        }

        @Override
        void init() throws IOException {
            // Opens the file at the media path. If opening or counting fails, pageCount stays 0.
            decoder = PDFDecoder.createDecoder(context, new File(mw.getUri()));
            pageCount = decoder.getPageCount();
        }

        @Override
        void stop() {
            super.stop();
            // Also closes the decoder, which getNext needs, so no page can be rendered after this.
            if (decoder != null) decoder.close();
            decoder = null;

        }
    }
}
