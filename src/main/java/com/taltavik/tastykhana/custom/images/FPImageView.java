/*
 * A NetworkImageView that loads images through a request queue, memory cache, disk cache and
 * ImageLoader, held in static fields shared by every instance. init builds whichever of these are
 * missing, and each constructor calls it; clear cancels pending requests, stops the queue and
 * drops the objects so a later init rebuilds them. Loading asks for a URL sized to the view, and
 * while the view has no usable size the base URL is kept and retried after layout. With MATRIX
 * scale type the image is scaled to the view's width whenever the frame or the drawable changes.
 */
package com.taltavik.tastykhana.custom.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taltavik.tastykhana.net.filters.MatchAllFilter;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.ImageUtils;

import java.io.File;

public class FPImageView extends NetworkImageView {

    /**
     * These static fields outlive any single view and are shared by all instances until clear
     * resets them.
     */
    private static DiskBitmapCache mDiskCache;
    private static ImageLoader.ImageCache mCache;
    private static ImageLoader mImageLoader;
    private static RequestQueue mImagesQueue;
    private String mBasicUrl;

    private static final String DEFAULT_CACHE_DIR = "foodpanda";

    private static final int PLACEHOLDER = android.R.color.transparent;

    /**
     * Each object is built only when its field is null, so calling init from every constructor
     * reuses the same objects; the disk cache is created first because the queue stores responses
     * in it.
     */
    public static void init(Context context) {
        // Create default cache dir if none provided
        if (mDiskCache == null) {
            File cacheDir = new File(context.getCacheDir(),
                DEFAULT_CACHE_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            mDiskCache = new DiskBitmapCache(cacheDir);
        }

        // Create new queue for Images in network
        if (mImagesQueue == null) {
            // The long-lived static queue keeps its images in the app's disk cache and holds on to
            // no activity.
            mImagesQueue = new RequestQueue(mDiskCache, new BasicNetwork(new HurlStack()));
            mImagesQueue.start();
        }

        // Initialize memory cache if was not provided
        if (mCache == null) {
            mCache = new FPImageCache();
        }

        // Create new ImageLoader with memory cache and disk cache
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mImagesQueue, mCache);
        }
    }

    public static void clear() {
        // Images load request should be canceled here
        if (mImagesQueue != null) {
            // Cancels every queued request that matches the filter before stopping the queue.
            mImagesQueue.cancelAll(new MatchAllFilter());
            mImagesQueue.stop();
            // The memory cache is reset only when a queue existed, while the other three fields
            // are reset either way.
            mCache = null;
        }
        mDiskCache = null;
        mImageLoader = null;
        mImagesQueue = null;
    }

    public FPImageView(Context context) {
        this(context, null);
    }

    public FPImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FPImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        // Starts with the transparent placeholder, so nothing is visible until a bitmap arrives.
        setDefaultImageResId(PLACEHOLDER);
    }

    /**
     * Update image scale matrix according currently used value of scale type.
     * 
     * @param width
     *            optimal width of image
     */
    protected void updateScaleMatrix(int width) {
        // Skips scaling until both the target width and the drawable's intrinsic width are
        // positive, which also keeps the division below from dividing by zero.
        if (width > 0 && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
            if (getScaleType() == ImageView.ScaleType.MATRIX) {
                Matrix matrix = new Matrix();
                matrix.set(getImageMatrix());
                // For example, a 150 px wide drawable in a 300 px view gives scaleFactor 2.0; it
                // is applied to both axes from the top-left corner, so the aspect ratio is kept.
                float scaleFactor = width / (float)getDrawable().getIntrinsicWidth();
                matrix.setScale(scaleFactor, scaleFactor, 0, 0);
                setImageMatrix(matrix);
            }
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Passes the new width r - l because getWidth still reports the old size until
        // super.setFrame runs.
        updateScaleMatrix(r - l);
        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Recomputes the scale after each new drawable, using the view's current width.
        updateScaleMatrix(getWidth());

    }

    /**
     * Follows the stored download-images setting: when it is off, the view is set to GONE and no
     * request is made.
     */
    public void loadUrl(String url) {
        if (ConfigurationStore.shouldDownloadImagesConfiguration()) {
            setVisibility(View.VISIBLE);
            setDefaultImageResId(PLACEHOLDER);
            loadImageIfPossible(url);
        }
        else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the download setting and always loads, using the transparent placeholder.
     */
    public void forceLoadUrl(String url) {
        setDefaultImageResId(PLACEHOLDER);
        loadImageIfPossible(url);
    }

    /**
     * Also skips the download-setting check, and uses the caller's placeholder resource instead.
     */
    public void loadUrl(String url, int placeholderId) {
        setDefaultImageResId(placeholderId);
        loadImageIfPossible(url);
    }

    /**
     * Get optimized URL from provided basic URL. If provided basic URL is null
     * than finction {@link #setImageUrl(String, ImageLoader)}
     * will be called with NULL param. If the view has no size yet, the URL is
     * kept and loading is retried in onLayout.
     * 
     * @param url
     */
    private void loadImageIfPossible(String url) {
        // Cleared first, so a URL deferred by an earlier call is dropped once this call loads a
        // URL or passes null.
        mBasicUrl = null;
        String newUrl = null;
        if (url != null) {
            newUrl = getOptimisedUrl(url);
            if (newUrl == null) {
                // The view has no size yet, so the URL is kept and onLayout calls back here after
                // layout.
                mBasicUrl = url;
            }
            else {
                setImageUrl(newUrl, getImageLoader());
            }
        }
        else {
            // A null URL is passed on to NetworkImageView as null.
            setImageUrl(newUrl, getImageLoader());
        }
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Retries only while a deferred URL exists; a retry that builds a URL leaves mBasicUrl
        // null, so later layouts do not reload.
        if (mBasicUrl != null) {
            loadImageIfPossible(mBasicUrl);
        }
    }

    /**
     * Generate optimized URL using current view's parameters
     * 
     * @param baseUrl
     * @return
     */
    private String getOptimisedUrl(String baseUrl) {
        String newUrl = null;
        if (baseUrl != null) {
            int width = getWidth();
            int height = getHeight();
            boolean wrapWidth = false, wrapHeight = false;
            if (getLayoutParams() != null) {
                wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
                wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // A URL is built when either side is known or when both sides are wrap_content, and a
            // missing side falls back to the screen size; for example, width 320 and height 0 on a
            // 1080x1920 screen requests 320x1920, while a 0x0 view whose sides are not both
            // wrap_content returns null.
            if (width != 0 || height != 0 || wrapWidth && wrapHeight) {
                if (width == 0) {
                    width = getResources().getDisplayMetrics().widthPixels;
                }
                if (height == 0) {
                    height = getResources().getDisplayMetrics().heightPixels;
                }
                newUrl = ImageUtils.getOptimizedUrl(baseUrl, getContext(), width, height);
            }
        }
        return newUrl;
    }

    private ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Re-runs init on demand, for example after clear, so a loader exists before the
            // request is made.
            init(getContext().getApplicationContext());
        }
        return mImageLoader;
    }

    protected ImageLoader.ImageCache getImageCache() {
        if (mCache == null) {
            init(getContext());
        }
        return mCache;
    }

    protected DiskBitmapCache getDiskCache() {
        if (mDiskCache == null) {
            init(getContext());
        }
        return mDiskCache;
    }

    /**
     * Callback type that receives a bitmap found in cache, together with the URL it was requested
     * for and the loader used.
     */
    public interface ImageListener {
        public void onCachedImageLoaded(Bitmap cachedImage, String requestUrl, ImageLoader imageLoader);
    }

}
