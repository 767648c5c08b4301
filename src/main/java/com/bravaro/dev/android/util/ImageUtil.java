/*
 * Decodes images from files, byte arrays, local paths or URIs, using even sample factors bounded
 * by a screen-sized box and profile limits. It then renders them into ImageViews as plain bitmaps,
 * as fitted images with an optional blurred backdrop and gradient overlay, or as a circular badge.
 * Drawing into a view needs its measured size, so getImageViewSize waits on pre-draw callbacks
 * before _addEffect or _setRounded build a view-sized bitmap. URI loads run on an AsyncTask and
 * settle a deferred as soon as the raw bitmap is shown, before any effect is applied. Video
 * thumbnails come from a per-media cache file, or are extracted or read from the media folder,
 * then written back on a pooled executor, with WRITING_NOW allowing one pending write per media
 * id.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bravaro.dev.android.AgentProfile;
import com.bravaro.dev.android.ContextHolder;
import com.bravaro.dev.android.ExceptionSuit;
import com.bravaro.dev.android.LogHandler;
import com.bravaro.dev.android.StoragePaths;
import com.bravaro.dev.android.media.FeedsHandler;
import com.bravaro.dev.android.media.Structure;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public
class ImageUtil
        {
    private static final String TAG                = ImageUtil.class.getName();
    /**
     * Radius passed to ScriptIntrinsicBlur, whose accepted range is greater than 0 and up to 25.
     */
    private static final float  BLUR_RADIUS        = 20;
    /**
     * Target length, in pixels, of the longer side before blurring. For example, a 1200x600 image
     * gets scale 0.25 and is blurred at 300x150, which keeps the blur cheap whatever the source
     * size.
     */
    private static final float  BLUR_SCALE_RANGE   = 300f;
    /**
     * Media ids whose cache write is queued or running. putIfAbsent in scheduleAsyncWrite turns a
     * second request for the same id into a no-op until the task's finally removes the entry.
     */
    private static final ConcurrentHashMap<String, Boolean> WRITING_NOW = new ConcurrentHashMap<>();

    /**
     * Receives either a value or an error wrapped in an AsyncResult. Here it is invoked on the
     * main thread, from onPostExecute or from the pre-draw listener.
     */
    interface Callback<V>
            {
        void onResult (ZMUtil.AsyncResult<V> result);
            }

    /**
     * Lets the two-pass decoder open a fresh stream for each pass, because the bounds pass
     * consumes the first stream.
     */
    interface InputStreamProvider
            {
        InputStream createStream ( ) throws IOException;

        void closePrevious (InputStream inputStream);
            }

    /**
     * Decodes only the header, so no pixel memory is allocated. The size is left in outWidth and
     * outHeight, which are -1 when the file cannot be decoded.
     */
    public static
    BitmapFactory.Options getImageDimension (File imgFile)
            {
        BitmapFactory.Options options = new BitmapFactory.Options ( );
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile (imgFile.getAbsolutePath ( ), options);
        return options;
            }

    /**
     * Returns null instead of throwing for a missing, non-regular or zero-length file.
     * getOrCreateBitmap relies on this to tell an empty cache file from a real image. Passing 0x0
     * makes calculateInSampleSize fall back to its screen-sized default box.
     */
    private static
    Bitmap getImage (File imgFile)
            throws IOException, ExceptionSuit.ImageTooBig
            {
        if (imgFile.isFile ( ) && imgFile.length ( ) > 0) {
            return getResizedImage (imgFile, 0, 0);
        }
        return null;
            }

    /**
     * Adapts a file to the stream-provider decoder by opening a new FileInputStream for each pass.
     * A missing file surfaces as FileNotFoundException from the first pass.
     */
    public static
    Bitmap getResizedImage (final File readFrom, int reqWidth, int reqHeight)
            throws IOException, ExceptionSuit.ImageTooBig
            {
        return getResizedImage (new InputStreamProvider ( ) {
            @Override
            public
            InputStream createStream ( ) throws IOException
                    {
                return new FileInputStream (readFrom);
                    }

            @Override
            public
            void closePrevious (InputStream inputStream)
                    {
                ZMIOUtil.close (inputStream);
                    }
                }, reqWidth, reqHeight);
            }


    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, then a full pass
     * uses the computed inSampleSize. Each pass reads its own stream, so the first is closed
     * before the provider is asked again. The finally closes whichever stream is still held,
     * including when an exception is thrown. Returns null if the provider yields no stream or the
     * data cannot be decoded.
     */
    private static
    Bitmap getResizedImage (InputStreamProvider inputStreamProvider, int reqWidth, int reqHeight) throws IOException
            {
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options ( );
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Read only the bounds first
            options.inJustDecodeBounds = true;
            if ((inputStream = inputStreamProvider.createStream ( )) == null) {
                return null;
            }
            BitmapFactory.decodeStream (inputStream, null, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize (options.outWidth, options.outHeight, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            ZMIOUtil.close (inputStream);
            // The bounds pass has already read the first stream to its end, so the pixel pass
            // needs a new one.
            if ((inputStream = inputStreamProvider.createStream ( )) == null) {
                return null;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream (inputStream, null, options);
        } finally {
            ZMIOUtil.close (inputStream);
        }
            }

    /**
     * Maps an EXIF orientation tag to a matrix; NORMAL and unrecognised values return the input
     * unchanged. On success the input is recycled, so callers must use only the returned bitmap.
     * On OutOfMemoryError the unrotated input is returned and is still valid.
     */
    public static
    Bitmap rotateBitmap (Bitmap bm, int orientation)
            {
        Matrix matrix = new Matrix ( );
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bm;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale (-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate (180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Rotating by 180 and then mirroring horizontally amounts to a vertical flip.
                matrix.setRotate (180);
                matrix.postScale (-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate (90);
                matrix.postScale (-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate (90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate (-90);
                matrix.postScale (-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate (-90);
                break;
            default:
                return bm;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap (bm, 0, 0, bm.getWidth ( ), bm.getHeight ( ), matrix, true);
            bm.recycle ( );
            return bmRotated;
        } catch (OutOfMemoryError e) {
            LogHandler.e (TAG, "rotateBitmap", "!!! Critical !!!\n OutOfMemory", e);
            return bm;
        }
            }

    /**
     * Same two-pass scheme as the stream variant, but the array can be decoded twice without
     * reopening anything. Returns null when the bytes are not a decodable image.
     */
    public static
    Bitmap getResizedImage (byte[] imageByteArray, int reqWidth, int reqHeight)
            {
        BitmapFactory.Options options = new BitmapFactory.Options ( );
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Read only the bounds first
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray (imageByteArray, 0, imageByteArray.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize (options.outWidth, options.outHeight, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray (imageByteArray, 0, imageByteArray.length, options);
            }

    /**
     * Picks an even downsampling factor so the decoded image fits the requested box. Non-positive
     * requests default to a 1920x1080 box turned to match the current screen orientation. For
     * example, a 4000x3000 image in the landscape default, without enlargement, gives
     * ceil(3000/1080)=3 and ceil(4000/1920)=3, so the factor is 4 and the image decodes at
     * 1000x750.
     */
    private static
    int calculateInSampleSize (int imgWidth, int imgHeight, int reqWidth, int reqHeight)
            {
        int imageScaleFactor = AgentProfile.getInstance ( ).getImageDownscaleFactor ( );
        int max_image_resolution = AgentProfile.getInstance ( ).getMaxImageResolution ( );
        boolean landscape = ZMUtil.isLandscape (ContextHolder.getInstance ( ).getContext ( ));
        if (reqWidth < 1) {
            reqWidth = landscape ? 1920 : 1080;
        }
        if (reqHeight < 1) {
            reqHeight = landscape ? 1080 : 1920;
        }
        long newSize = (long) reqWidth * reqHeight; //Casting to long to avoid integer multiplication overflow.

        int inSampleSize = 1;
        // An image that already fits inside the box keeps factor 1 and decodes at full size.
        if (imgHeight > reqHeight || imgWidth > reqWidth) {
            // The box is multiplied by the profile's downscale factor only when its area times
            // that factor squared stays below the profile's maximum resolution. A larger box
            // lowers the ratios and so gives a smaller sample factor. The products are computed in
            // long to avoid overflow.
            if (((long) imageScaleFactor * (long) imageScaleFactor * newSize) < max_image_resolution) {
                reqWidth *= imageScaleFactor;
                reqHeight *= imageScaleFactor;
            }
            // Calculate ratios of height and width to requested height and width
            int heightRatio = (int) Math.ceil ((float) imgHeight / reqHeight); //round to avoid approximation to smaller value
            int widthRatio = (int) Math.ceil ((float) imgWidth / reqWidth); //round to avoid approximation to smaller value

            // A ratio of 2 stays 2 and a ratio of 3 becomes 4. Whenever this branch runs, at least
            // one ratio is 2 or more, so the factor is never below 2 here.
            inSampleSize = (Math.max (heightRatio, widthRatio) + 1) & ~1; //+1 to decrease and & ~1 to make even factor
        }

        return inSampleSize;
            }

    /**
     * Shrinks the bitmap so its longer side is BLUR_SCALE_RANGE pixels and blurs that copy with
     * RenderScript. It returns the small blurred bitmap, which drawScaledBm stretches over the
     * whole canvas. Any exception is logged and the original full-size bitmap is returned. The
     * finally destroys whichever RenderScript objects were created, on success and on failure.
     */
    private static
    Bitmap blur (Context context, Bitmap bm)
            {
        double scale = (double) BLUR_SCALE_RANGE / Math.max (bm.getWidth ( ), bm.getHeight ( ));
        Bitmap inputBitmap =
                createScaledBitmap (bm, (int) Math.round (bm.getWidth ( ) * scale), (int) Math.round (bm.getHeight ( ) * scale));
        Bitmap outputBitmap = Bitmap.createBitmap (inputBitmap);
        RenderScript rsContext = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur intrinsic = null;
        try {
            rsContext = RenderScript.create (context);
            rsContext.setMessageHandler (new RenderScript.RSMessageHandler ( ));
            // RenderScript reports asynchronous errors through this handler; they are only logged,
            // so the blur still returns its output bitmap.
            rsContext.setErrorHandler (new RenderScript.RSErrorHandler ( ) {
                @Override
                public
                void run ( )
                        {
                    LogHandler.e (TAG,
                                  "blur",
                                  mErrorMessage + " code " + mErrorNum,
                                  new Exception ( ));
                        }
            });
            // U8_4 describes four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
            intrinsic = ScriptIntrinsicBlur.create (rsContext, Element.U8_4 (rsContext));
            input = Allocation.createFromBitmap (rsContext, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE,
                                                 Allocation.USAGE_SCRIPT);
            output = Allocation.createFromBitmap (rsContext, outputBitmap);
            intrinsic.setInput (input);
            intrinsic.setRadius (BLUR_RADIUS);
            intrinsic.forEach (output);
            output.copyTo (outputBitmap);
            return outputBitmap;
        } catch (Exception ex) {
            LogHandler.e (TAG, "blur", "Exception while blurring image", ex);
            return bm;
        } finally {
            if (rsContext != null) {
                rsContext.destroy ( );
            }
            if (input != null) {
                input.destroy ( );
            }
            if (output != null) {
                output.destroy ( );
            }
            if (intrinsic != null) {
                intrinsic.destroy ( );
            }
        }
            }

    /**
     * Estimates, as a truncated integer percent, how much of the view stays empty on one side when
     * the image is fitted inside it. A wide image (ratio above 1) uses the vertical gap over the
     * view height; any other image uses the horizontal gap over the view width. For example, a
     * 1600x900 image in a 1080x1080 view has a fitted height of 607 and a gap of (1080-607)/2 =
     * 236, giving 21.
     */
    private static
    int calculateUnoccupiedSpace(int viewWidth, int viewHeight, int imageWidth, int imageHeight)
            {
        int horizontalExtraWidth = 0;
        int verticalExtraWidth = 0;
        double ratio = (double) imageWidth / imageHeight;
        if (ratio > 1) {
            //scale width
            horizontalExtraWidth = (viewHeight - ((int) (Math.min (viewHeight, viewWidth / ratio)))) / 2;
        }
        else {
            //scale height
            verticalExtraWidth = (viewWidth - ((int) (Math.min (viewWidth, viewHeight * ratio)))) / 2;
        }
        return (int) ((verticalExtraWidth == 0) ?
                (double) horizontalExtraWidth / viewHeight * 100 : (double) verticalExtraWidth / viewWidth * 100);
            }

    /**
     * Returns the input itself when its width already matches and the target is at least as tall.
     * For a wide bitmap the height is cut down to keep the aspect ratio; otherwise the target box
     * is used unchanged. For example, 1600x900 into 1080x1080 yields 1080x607. Passing false
     * disables bilinear filtering.
     */
    private static
    Bitmap createScaledBitmap(Bitmap bm, int viewWidth, int viewHeight) {
        if (viewWidth == bm.getWidth ( ) && viewHeight >= bm.getHeight ( )) {
            return bm;
        }
        double ratio = (double) bm.getWidth ( ) / bm.getHeight ( );
        if (ratio > 1) {
            //scale width
            viewHeight = (int) (Math.min (viewHeight, viewWidth / ratio));
        }
        return Bitmap.createScaledBitmap (bm, viewWidth, viewHeight, false);
    }

    /**
     * Draws the bitmap fitted and centred on the canvas, measuring the empty margin on the axis
     * the image does not fill. When that margin's share reaches the blur threshold, a blurred copy
     * is stretched over the full canvas first, and the sharp image goes into the centred
     * rectangle. Below the threshold, the sharp image fills the whole canvas when fitXY is set, or
     * the centred rectangle when it is not.
     */
    private static
    void drawScaledBm(Context context, Canvas canvas, Bitmap bm, ImageEffects imageEffects) {
        int viewWidth = canvas.getWidth ( );
        int viewHeight = canvas.getHeight ( );
        Bitmap scaledBm = createScaledBitmap (bm, viewWidth, viewHeight);
        int horizontalExtraWidth = 0;
        int verticalExtraWidth = 0;
        double ratio = (double) bm.getWidth ( ) / bm.getHeight ( );
        // A square image counts as wide on a taller canvas and as tall otherwise, so it is always
        // fitted across the canvas's shorter side.
        boolean isSquare = ratio == 1;
        if (isSquare ? canvas.getHeight ( ) > canvas.getWidth ( ) : ratio > 1) {
            //scale width
            int blurImageHeight = (int) Math.min (viewHeight, viewWidth / ratio);
            // For example, a 1600x900 image on a 1080x1920 canvas fits at height 607 with a margin
            // of (1920-607)/2 = 656. The scaled bitmap is 1080x607, so the centred rectangle is
            // (0, 656, 1080, 1263).
            horizontalExtraWidth = (viewHeight - blurImageHeight) / 2;
            viewWidth = scaledBm.getWidth ( );
            viewHeight = horizontalExtraWidth + blurImageHeight;
        }
        else {
            //scale height
            int blurImageWidth = (int) Math.min (viewWidth, viewHeight * ratio);
            verticalExtraWidth = (viewWidth - blurImageWidth) / 2;
            viewHeight = scaledBm.getHeight ( );
            viewWidth = verticalExtraWidth + blurImageWidth;
        }
        // Same percentage as calculateUnoccupiedSpace, taken against this canvas: 656 over 1920
        // gives 34.
        double blurArea = verticalExtraWidth == 0 ? horizontalExtraWidth : verticalExtraWidth;
        double newArea = verticalExtraWidth == 0 ? canvas.getHeight ( ) : canvas.getWidth ( );
        int unOccupiedPercent = (int) (blurArea / newArea * 100);
        Rect bounds = new Rect (0, 0, canvas.getWidth ( ), canvas.getHeight ( ));
        if (unOccupiedPercent >= imageEffects.getBlurThreshold ( )) {
            canvas.drawBitmap (blur (context, bm), null, bounds, null);
            bounds.set (verticalExtraWidth, horizontalExtraWidth, viewWidth, viewHeight);
        }
        if (!imageEffects.fitXY ( )) {
            bounds.set (verticalExtraWidth, horizontalExtraWidth, viewWidth, viewHeight);
        }
        canvas.drawBitmap (scaledBm, null, bounds, null);
    }

    /**
     * Overlays a linear gradient from the start colour to the end colour. In portrait it covers
     * the area below gradientPercent of the height; otherwise it covers the area right of
     * gradientPercent of the width. For example, a portrait canvas 1000 high with a percent of 0.6
     * fills y=600 to the bottom, fading from (0,600) to (0,1000). Failures are logged and leave
     * the canvas as already drawn.
     */
    private static
    void setGradient(Canvas canvas, int width, int height, ImageEffects imageEffects) {
        if (!imageEffects.gradient ( )) {
            return;
        }
        try {
            Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
            float startX = imageEffects.isPortrait ( ) ? 0 : (float) (width * imageEffects.gradientPercent ( ));
            float startY = imageEffects.isPortrait ( ) ? (float) (height * imageEffects.gradientPercent ( )) : 0;
            float stopX = startX == 0 ? 0 : width;
            float stopY = startY == 0 ? 0 : height;
            Shader shader = new LinearGradient (startX, startY, stopX, stopY,
                                                imageEffects.gradientStartColor ( ), imageEffects.gradientEndColor ( ), Shader.TileMode.CLAMP);
            paint.setShader (shader);
            canvas.drawRect (startX, startY, width, height, paint);
        } catch (Exception ex) {
            LogHandler.e (TAG, "addEffect", "Exception while adding blur effect", ex);
        }
    }

    /**
     * Copies the URI's content into a randomly named file under the external temp folder and
     * decodes it with the file-based resizer. The finally deletes that file whether decoding
     * succeeded or threw. The name is the Base64 form of a random UUID, trimmed because
     * Base64.DEFAULT appends a newline.
     */
    private static
    Bitmap loadFromNetwork (Uri imageUri, int reqWidth, int reqHeight)
            throws IOException, HTTPException, JSONException, URISyntaxException, ExceptionSuit.ImageTooBig
            {
        File mediaFile = null;
        try {
            String name = Base64.encodeToString (UUID.randomUUID ( ).toString ( ).getBytes ( ), Base64.DEFAULT).trim ( );
            mediaFile = new File (StoragePaths.externalTemp ( ), name);
            ZMIOUtil.writeToFile (imageUri, mediaFile);
            return getResizedImage (mediaFile, reqWidth, reqHeight);
        } finally {
            FileUtils.deleteQuietly (mediaFile);
        }
            }

    /**
     * Decodes on an AsyncTask background thread and passes the bitmap or the caught exception to
     * the callback on the main thread, from onPostExecute. A URI whose string starts with '/' is
     * read as a local file path; any other URI goes through loadFromNetwork. Every exception is
     * wrapped, so failures reach the callback instead of escaping the worker.
     */
    private static
    void loadBitmap(Uri imageUri, final int reqWidth, final int reqHeight, final Callback<Bitmap> cb)
            {
        new AsyncTask<Uri, Void, ZMUtil.AsyncResult<Bitmap>> ( ) {
            @Override
            protected
            ZMUtil.AsyncResult<Bitmap> doInBackground (Uri... params)
                    {
                try {
                    if (imageUri.toString ( ).startsWith ("/")) {
                        return new ZMUtil.AsyncResult<> (
                                ImageUtil.getResizedImage (new File (imageUri.toString ( )), reqWidth, reqHeight));
                    }
                    return new ZMUtil.AsyncResult<> (ImageUtil.loadFromNetwork (params[0], reqWidth, reqHeight));
                } catch (Exception ex) {
                    return new ZMUtil.AsyncResult<> (ex);
                }
                    }

            @Override
            protected
            void onPostExecute (ZMUtil.AsyncResult<Bitmap> bitmap)
                    {
                cb.onResult (bitmap);
                    }
                }.execute (imageUri);
            }

    /**
     * Needs measured view dimensions. With ADAPTIVE_STRETCH, when the empty margin would be at
     * most the blur threshold, the bitmap is simply stretched with FIT_XY. Otherwise a view-sized
     * ARGB bitmap is composed by drawScaledBm and then setGradient and set on the view. For
     * example, a 21 percent margin against a threshold of 25 is stretched.
     */
    private static
    void _addEffect (Context context, ImageView imageView, Bitmap bm, ImageEffects imageEffects)
            {
        try {
            int viewWidth = imageView.getMeasuredWidth ( );
            int viewHeight = imageView.getMeasuredHeight ( );
            if (imageEffects == ImageEffects.ADAPTIVE_STRETCH && calculateUnoccupiedSpace (
                    viewWidth, viewHeight, bm.getWidth ( ), bm.getHeight ( )) <= imageEffects.getBlurThreshold ( )) {
                imageView.setScaleType (ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap (bm);
            }
            else {
                Bitmap template = Bitmap.createBitmap (viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas (template);
                drawScaledBm (context, canvas, bm, imageEffects);
                setGradient (canvas, viewWidth, viewHeight, imageEffects);
                imageView.setImageBitmap (template);
                // Detaching the canvas drops its reference to the template bitmap, which the view
                // now holds.
                canvas.setBitmap (null);
            }
        } catch (Exception ex) {
            LogHandler.e (TAG, "_addEffect", "Exception while adding blur effect", ex);
        }
            }

    /**
     * Applies the effect at once when the view is already measured. Otherwise it waits for
     * getImageViewSize, and if measurement never succeeds it only logs.
     */
    public static
    void addEffect(Context context, ImageView imageView, Bitmap bm, final ImageEffects imageEffects)
            {
        if (imageView.getMeasuredHeight ( ) > 0 && imageView.getMeasuredWidth ( ) > 0) {
            _addEffect (context, imageView, bm, imageEffects);
            return;
        }
        getImageViewSize (imageView, result -> {
            if (result.isError ( )) {
                LogHandler.e (TAG, "addEffect", "Exception while calculating image view size", result.getError ( ));
                return;
            }
            _addEffect (context, imageView, bm, imageEffects);
        });
            }

    /**
     * Loads the URI sized to the view's current width and height, shows the raw bitmap, resolves
     * the deferred and then applies the effect. A load error rejects the deferred and no effect
     * runs. A view that is still 0x0 here makes the decoder use its screen-sized default box.
     */
    public static
    ZMDeferredObject<Void, Throwable, Void> addEffect (final Context context,
                                                       final ImageView imageView,
                                                       Uri imageUri,
                                                       final ImageEffects imageEffects)
            {
        final ZMDeferredObject<Void, Throwable, Void> deferred = new ZMDeferredObject<> ( );
        loadBitmap (imageUri, imageView.getWidth ( ), imageView.getHeight ( ), result -> {
            if (result.isError ( )) {
                deferred.reject (result.getError ( ));
                return;
            }
            imageView.setImageBitmap (result.getResult ( ));
            deferred.resolve (null);
            addEffect (context, imageView, result.getResult ( ), imageEffects);
        });
        return deferred;
            }

    /**
     * Waits on pre-draw callbacks until the view reports a non-zero measured size, then removes
     * itself and reports success. Each zero-size callback cancels that draw by returning false.
     * The second one also sets a 1x1 placeholder bitmap on the view. On the fourth, the listener
     * removes itself, lets the draw proceed and reports an error.
     */
    private static
    void getImageViewSize (final ImageView imageView, final Callback<Void> cb)
            {
        ViewTreeObserver vto = imageView.getViewTreeObserver ( );
        vto.addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener ( ) {
            // Number of zero-size pre-draw callbacks seen so far. Each listener instance has its
            // own counter, starting at 0.
            int count;

            @Override
            public
            boolean onPreDraw ( )
                    {
                int viewWidth = imageView.getMeasuredWidth ( );
                int viewHeight = imageView.getMeasuredHeight ( );
                if (viewWidth == 0 || viewHeight == 0) {
                    if (count == 1) {
                        imageView.setImageBitmap (Bitmap.createBitmap (1, 1, Bitmap.Config.ARGB_8888));
                    }
                    if (count > 2) {
                        imageView.getViewTreeObserver ( ).removeOnPreDrawListener (this);
                        cb.onResult (new ZMUtil.AsyncResult<Void> (new Exception ("Unable to get measurement for " + imageView)));
                        return true;
                    }
                    count++;
                    return false;
                }
                imageView.getViewTreeObserver ( ).removeOnPreDrawListener (this);
                cb.onResult (new ZMUtil.AsyncResult<> ( (Void) null));
                return true;
                    }
                });
            }

    /**
     * Fills a circle the size of the view's shorter side, then draws the bitmap, aspect kept and
     * centred, inside the square inscribed in a circle of 90% of that radius. For example, a 200
     * pixel view gives radius 90, an inner square of 127 and an offset of 36. A 400x200 bitmap is
     * then drawn into left 36, top 68, right 163 and bottom 131.
     */
    private static
    void _setRounded (ImageView imageView, Bitmap bm)
            {
        try {
            int viewSize = Math.min (imageView.getMeasuredWidth ( ), imageView.getMeasuredHeight ( ));
            Bitmap template = Bitmap.createBitmap (viewSize, viewSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas (template);
            Paint paint = new Paint ( );
            paint.setColor (0xFF332F2F);
            canvas.drawCircle (viewSize >> 1, viewSize >> 1, viewSize / 2, paint);
            // Largest square inside 90% of the circle
            int drawViewSize = (int) (0.9 * (viewSize / 2));
            int innerDrawBoxSide = (int) (drawViewSize * Math.sqrt (2));
            int offset = (viewSize - innerDrawBoxSide) / 2;
            int left = offset;
            int top = offset;
            int right;
            int bottom;
            int w;
            int h;
            if (bm.getWidth ( ) > bm.getHeight ( )) {
                w = bm.getWidth ( );
                h = (int) (((double) bm.getHeight ( ) / bm.getWidth ( )) * innerDrawBoxSide);
                top += (innerDrawBoxSide - h) / 2;
                right = innerDrawBoxSide + left;
                bottom = top + h;
            }
            else {
                h = bm.getHeight ( );
                w = (int) (((double) bm.getWidth ( ) / bm.getHeight ( )) * innerDrawBoxSide);
                left += (innerDrawBoxSide - w) / 2;
                bottom = innerDrawBoxSide + top;
                right = left + w;
            }
            canvas.drawBitmap (Bitmap.createScaledBitmap (bm, w, h, true), null, new Rect (left, top, right, bottom), null);
            imageView.setImageBitmap (template);
            canvas.setBitmap (null);
        } catch (Exception ex) {
            LogHandler.e (TAG, "_setRounded", "Exception while setting rounded image", ex);
        }
            }

    /**
     * Always waits for a pre-draw pass, even when the view is already measured, before drawing. A
     * measurement failure is only logged.
     */
    private static
    void setRounded (final ImageView imageView, final Bitmap bm)
            {
        getImageViewSize (imageView, result -> {
            if (result.isError ( )) {
                LogHandler.e (TAG, "setRounded", "Exception while calculating image view size", result.getError ( ));
                return;
            }
            _setRounded (imageView, bm);
        });
            }

    /**
     * Same load, show and resolve sequence as the URI addEffect, followed by the rounded
     * rendering. The deferred settles before the rounded image replaces the raw one.
     */
    public static
    ZMDeferredObject<Void, Exception, Void> setRounded (final ImageView imageView, Uri imageUri)
            {
        final ZMDeferredObject<Void, Exception, Void> deferred = new ZMDeferredObject<> ( );
        loadBitmap (imageUri, imageView.getWidth ( ), imageView.getHeight ( ), result -> {
            if (result.isError ( )) {
                deferred.reject (result.getError ( ));
                return;
            }
            imageView.setImageBitmap (result.getResult ( ));
            deferred.resolve (null);
            setRounded (imageView, result.getResult ( ));
        });
        return deferred;
            }

    public static
    Bitmap getRSSLogo (long feedID)
            {
        // Returns null when the logo file is missing or empty. Any exception while reading it is
        // logged and also gives null.
        try {
            return getImage (new File (ZMUtil.getRssLogoPath (feedID)));
        } catch (Exception ex) {
            LogHandler.e (TAG, "getRSSLogo", "Unable to get Logo for feed" + feedID, ex);
        }
        return null;
            }

    public static
    Bitmap getRSSLogo (Structure.Media media)
            {
        // The feed id is derived from the media item, and failure to derive it is caught with the
        // read errors, giving null.
        try {
            long feedID = new FeedsHandler.FeedInfo (media).feedId;
            return getImage (new File (ZMUtil.getRssLogoPath (feedID)));
        } catch (Exception ex) {
            LogHandler.e (TAG, "getRSSLogo", "Unable to get Logo for " + media, ex);
        }
        return null;
            }

    /**
     * Parses a hex colour that starts with one prefix character, taken from the JSON entry or from
     * defaultColor when the object is null or lacks the entry, into an ARGB int. Three-digit codes
     * have each digit doubled, so #abc becomes aabbcc. Any exception, such as invalid hex digits
     * or an empty code, is logged and gives Color.BLACK.
     */
    public static
    int convertHTMLColorCode (JSONObject jsonObject, String entry, String defaultColor)
            {
        try {
            String colorCode = null;
            if (jsonObject != null) {
                colorCode = jsonObject.optString (entry, null);
            }
            boolean useDefault = colorCode == null;
            colorCode = colorCode == null ? defaultColor : colorCode;
            colorCode = colorCode.substring (1);
            if (colorCode.length ( ) == 3) {
                String tmpHex = "";
                for (int i = 0; i < 3; i++) {
                    tmpHex += colorCode.charAt (i);
                    tmpHex += colorCode.charAt (i);
                }
                colorCode = tmpHex;
            }
            // Parsing as long lets eight-digit values above 0x7FFFFFFF through, which
            // Integer.parseInt would reject; the cast keeps the low 32 bits.
            int colorCodeNum = (int) Long.parseLong (colorCode, 16);
            // An eight-digit value from the JSON is read as RRGGBBAA and rotated to AARRGGBB, so
            // 0x11223344 becomes 0x44112233. Every other value, including an eight-digit default,
            // has full alpha OR-ed into its top byte.
            if (colorCode.length ( ) == 8 && !useDefault) {
                colorCodeNum = (colorCodeNum << 24) | (colorCodeNum >>> 8);
            }
            else {
                colorCodeNum |= 0xFF000000;
            }
            return colorCodeNum;
        } catch (Exception ex) {
            LogHandler.e (TAG, "convertHTMLColorCode", "Exception while getting " + entry + " from " + jsonObject, ex);
        }
        return Color.BLACK;
            }

    /**
     * Delete the first and last frame images cached in
     * {@link com.bravaro.dev.android.StoragePaths#videoImageCache()} for the given media id.
     * @param mediaId id of the media
     */
    public static void clearVideoImgCache(String mediaId) {
        // deleteQuietly ignores files that don't exist, so clearing an id with nothing cached does
        // nothing.
        FileUtils.deleteQuietly (getImgCacheFile (mediaId, true));
        FileUtils.deleteQuietly (getImgCacheFile (mediaId, false));
    }

    /**
     * getOrCreateBitmap and clearVideoImgCache both build cache names through this method, which
     * keeps them in agreement.
     */
    private static File getImgCacheFile(String mediaId, boolean first) {
        String name = mediaId + "_" + (first ? "first" : "last");
        return new File (StoragePaths.videoImageCache (), name);
    }

    /**
     * Get the first or last frame image for the given video. Uses {@link #getResizedImage(File, int, int)}.
     * The cache file is
     * <tt>{@code File(StoragePaths.videoImageCache(), media.getId ( ) + "_first")}
     * </tt>
     * or
     * <tt>{@code File(StoragePaths.videoImageCache(), media.getId ( ) + "_last")}
     * </tt>
     * <p>
     * If not cached, the frame is extracted from the video or loaded from the media folder,
     * and then written to the cache asynchronously.
     * <p>
     * The cached image can be cleared by calling {@link #clearVideoImgCache(String)}
     */

    public
    static Bitmap getOrCreateBitmap(Context context, Structure.Media media, long positionMs, int rotation)
            throws ExceptionSuit.ImageTooBig, IOException {
        // Only position 0 counts as the first frame. Every other position shares the single _last
        // file, so once it exists, any non-zero position returns that cached image.
        boolean first = positionMs == 0;
        File file = getImgCacheFile (media.getId (), first);
        Bitmap bm = getImage (file);
        if (bm != null) {
            return bm;
        }
        if (file.isFile ()) {
            // An empty cache file means no image is available
            return null;
        }
        // Frames come from the media folder when the profile asks for server-supplied frames for
        // this end. They also do when the video's size is unknown or above 1920. Otherwise they
        // are extracted locally.
        if ((first ? AgentProfile.getInstance ().getFirstFrameFromServer () : AgentProfile.getInstance ().getLastFrameFromServer ())
                || !canExtractDynamically (media)) {
            bm = loadFromMediaFolder (media, first, rotation);
        }
        else {
            bm = extractFrame (context, media, positionMs, rotation);
            // A missing extracted frame, or a last frame that is byte-identical as PNG to the
            // cached first frame, is replaced by the media folder image.
            if (bm == null || (!first &&
                    isFrameDuplicateOfFirst (getImgCacheFile (media.getId(), true), bm))) {
                LogHandler.i (TAG, "getOrCreateBitmap",
                              "No frame extracted or duplicate of first frame bm :" + media.getId ()
                                      + " positionMs=" + positionMs);
                // Fall back to the image in the media folder
                bm = loadFromMediaFolder (media, first, rotation);
            }
        }

        Bitmap finalBm = bm;

        // The write is scheduled even for a null bitmap, producing an empty file that later calls
        // treat as having no image. The bitmap is returned before the write finishes.
        scheduleAsyncWrite (media, file, finalBm);
        return bm;
    }

    /**
     * Queues writeVideoImgToCache on the pooled executor with no delay. The id is claimed in
     * WRITING_NOW before scheduling and released in the task's finally, so concurrent calls for
     * the same media schedule a single write. The key is the media id alone, so first-frame and
     * last-frame writes for one media share that slot.
     */
    private static void scheduleAsyncWrite(Structure.Media media, File file, Bitmap finalBm) {
        // Only one pending write per media
        if (WRITING_NOW.putIfAbsent (media.getId (), Boolean.TRUE) != null) {
            return;
        }
        PooledExecutors.schedule (new PooledExecutors.ZMFutureTask("writeVideoImgToCache-" + media.getId (),
                0L, TimeUnit.MILLISECONDS, () -> {
            try {
                writeVideoImgToCache (media, file, finalBm);
            } finally {
                WRITING_NOW.remove (media.getId ());
            }
                }));
    }

    private static boolean canExtractDynamically(Structure.Media media) {
        // Reads the 'di' entry of the resource's meta object as two integers separated by " x ",
        // such as "1280 x 720". It allows extraction only when the larger number is at most 1920.
        // A missing meta object or entry gives false; unparsable text is logged and also gives
        // false.
        try {
            JSONObject meta = media.getResource ().optJSONObject ("meta");
            if (meta != null && meta.has ("di")) {
                String[] res = meta.getString ("di").split (" x ");
                int a = Integer.parseInt (res[0].trim ());
                int b = Integer.parseInt (res[1].trim ());
                return Math.max (a, b) <= 1920;
            }
        } catch (Exception e) {
            LogHandler.e (TAG, "canExtractDynamically", "Failed to parse resolution: " + media.getResource (), e);
        }

        return false;
    }

    private static Bitmap extractFrame(Context context, Structure.Media media, long positionMs, int rotation) {
        // Try-with-resources closes the retriever afterwards. Position 0 asks for the closest
        // frame of any kind; other positions ask for the nearest sync frame, which avoids decoding
        // from a keyframe. Any non-zero rotation turns the frame by -90 degrees. Failures,
        // including a null frame that reaches rotate, end as null.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever ()) {
            retriever.setDataSource (context, Uri.parse (media.getUri ()));
            // time is in microseconds
            Bitmap bm = retriever.getFrameAtTime (1000L * positionMs,
                    positionMs == 0 ? MediaMetadataRetriever.OPTION_CLOSEST :
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            return rotation == 0 ? bm : rotate(bm, -90f);
        } catch (Exception e) {
            LogHandler.e (TAG, "extractFrame", "Frame extraction failed: " + media.getUri() + " "
                    + "positionMs " + positionMs, e);
            return null;
        }
    }

    private static boolean isDuplicateOfFirstFrame(File first, File bm) {
        // An absent or empty first-frame file, or a length mismatch, means not a duplicate without
        // hashing. Only equal-length files are hashed with MD5 and compared.
        if ((first.isFile () ? first.length () : 0) == 0) {
            //if file doesn't exist then it's not repeat
            return false;
        }
        if (first.length () != bm.length ()) {
            return false;
        }

        return Objects.equals (HashUtil.calculateMD5 (first), HashUtil.calculateMD5 (bm));
    }

    private static boolean isFrameDuplicateOfFirst(File first, Bitmap bm) {
        // Encodes the candidate frame as PNG into a random temp file so it can be compared byte
        // for byte with the first-frame cache file, which writeVideoImgToCache also writes as PNG.
        // The temp file is deleted in the finally, and any failure counts as not a duplicate.
        File tmp = null;
        try {
            tmp = new File (StoragePaths.externalTemp (), UUID.randomUUID ().toString ());
            try (FileOutputStream out = new FileOutputStream (tmp)) {
                bm.compress (Bitmap.CompressFormat.PNG, 100, out);
            }
            return isDuplicateOfFirstFrame (first, tmp);
        } catch (Exception e) {
            LogHandler.e (TAG, "isFrameDuplicateOfFirst", "Frame comparison failed", e);
            return false;
        } finally {
            FileUtils.deleteQuietly (tmp);
        }
    }

    private static Bitmap loadFromMediaFolder(Structure.Media media, boolean first, int rotation)
            throws ExceptionSuit.ImageTooBig, IOException {
        // Reads id-full.jpg.jpg for the first frame or id-full-end.jpg.jpg for the last. Only a
        // rotation of exactly 180 is applied here, while extractFrame turns any non-zero rotation
        // by -90. A missing or empty file gives null.
        Bitmap bm;
        File picturesFile = new File (StoragePaths.mediaFolder (),
                media.getId () + (first ? "-full.jpg.jpg" :
                        "-full-end.jpg.jpg"));
        bm = getImage (picturesFile);
        return rotation == 180 && bm != null ? rotate (bm, rotation) : bm;
    }

    private static void writeVideoImgToCache(Structure.Media media, File file, Bitmap bm) {
        // Writes the bitmap as PNG, where the quality value of 100 has no effect because PNG is
        // lossless, or writes an empty file for null. An IOException is logged and leaves whatever
        // was written.
        try {
            if (bm == null) {
                /**
                 * create empty file, so that this call doesn't come again
                 */
                new FileOutputStream (file).close ();
                return;
            }
            try (FileOutputStream out = new FileOutputStream (file)) {
                bm.compress (Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            LogHandler.e (TAG, "writeVideoImgToCache",
                    "Exception while saving bitmap for " + media.getName (), e);
        }

    }

    /**
     * Rotate the supplied Bitmap
     *
     * @param src   bitmap to rotate
     * @param angle in degree
     */
    public static Bitmap rotate(Bitmap src, float angle) {
        // Unlike rotateBitmap, leaves the source bitmap unrecycled and returns a new filtered
        // bitmap. The result grows to the rotated bounds, so 90 degrees swaps width and height.
        Matrix matrix = new Matrix ();
        matrix.postRotate (angle);
        return Bitmap.createBitmap (src, 0, 0, src.getWidth (), src.getHeight (), matrix, true);
    }

            }
