/*
 * Narrows the return type of Glide's fluent RequestOptions setters to GlideRequestOptions, so
 * chained calls keep this type. Each override calls the superclass method with the same arguments
 * and casts its result. That cast holds while the superclass returns this object or a copy with
 * the same runtime class. GlideRequestManager calls apply on a new instance to convert options of
 * other classes into this one.
 */
package app.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Final, so every instance has exactly this runtime class and the casts below only need the
 * superclass to return an object of that class.
 */
public final class GlideRequestOptions extends RequestOptions {

    // region overrides

    @Override
    public GlideRequestOptions signature(Key key) {
        // The cast adds only a run-time type check; the object the superclass returns is handed
        // back as is.
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        // The boolean is forwarded as given; this class keeps no copy of it.
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * GlideRequestManager.setRequestOptions uses this to copy options of another type into a new instance.
     */
    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    public GlideRequestOptions clone() {
        // The copy is a separate options object; its cast holds as long as the superclass copy
        // keeps the runtime class, as Object.clone does.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions lock() {
        // Like every override here, lock adds no behavior of its own: whatever the superclass
        // does, only the declared return type changes.
        return (GlideRequestOptions) super.lock();
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int overrideWidth, int overrideHeight) {
        // Both sizes reach the superclass unchanged; no range check is made on them here.
        return (GlideRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        // Two placeholder overloads, one by resource id and one by drawable, are each forwarded
        // unchanged.
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions placeholder(Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.placeholder(placeholderDrawable);
    }

    /**
     * The priority type is Glide's Priority, not this class's base options type.
     */
    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * Here Option is Glide's option type, and Y ties the option to its value.
     */
    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        // The compiler requires the value to match the option's type argument, so a mismatched
        // pair fails to compile rather than at run time.
        return (GlideRequestOptions) super.set(option, value);
    }

    // endregion overrides
}
