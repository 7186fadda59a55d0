/*
 * Typed request builder that narrows every fluent method of Glide's RequestBuilder to return
 * GlideTypedRequest. Chains started from GlideRequestManager therefore keep this type through
 * loading, options and listeners. Each override calls the superclass method with the same
 * arguments and casts the result. The cast holds only while the superclass hands back this builder
 * or an object whose class is this one or a subclass. TranscodeType is fixed by the class given to
 * the constructor.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.load.Key;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The class is not final; an instance of a subclass also passes the casts below, since a cast to a
 * supertype succeeds.
 */
public class GlideTypedRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * GlideRequestManager.as creates every typed request through this constructor.
     */
    public GlideTypedRequest(
            Glide glide,
            com.bumptech.glide.RequestManager requestManager,
            Class<TranscodeType> transcodeClass,
            Context context
    ) {
        // All four arguments go to the superclass unchanged; this class adds no fields.
        super(glide, requestManager, transcodeClass, context);
    }

    // region overrides

    @Override
    public GlideTypedRequest<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        // Both addListener and listener take listeners typed by TranscodeType, so a listener for a
        // different resource type is rejected at compile time.
        return (GlideTypedRequest<TranscodeType>) super.addListener(requestListener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Accepts options of any BaseRequestOptions subclass, GlideRequestOptions included, and
        // returns this builder's type rather than an options type.
        return (GlideTypedRequest<TranscodeType>) super.apply(requestOptions);
    }


    @Override
    public GlideTypedRequest<TranscodeType> clone() {
        // The cast is checked at run time only for the class; the TranscodeType argument is not
        // verified, so the copy is trusted to keep it.
        return (GlideTypedRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideTypedRequest<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideTypedRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideTypedRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // The strategy object is forwarded as given; this builder keeps no copy of it.
        return (GlideTypedRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    /**
     * This type is fully qualified; it is not BaseRequestOptions, the options type taken by apply.
     */
    @Override
    public GlideTypedRequest<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideTypedRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> targetListener) {
        return (GlideTypedRequest<TranscodeType>) super.listener(targetListener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Uri uri) {
        // The Uri, File, String and Object overloads are chosen by static type at compile time, so
        // a String held in an Object variable goes through load(Object).
        return (GlideTypedRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(File file) {
        return (GlideTypedRequest<TranscodeType>) super.load(file);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Object model) {
        // Accepts any model object and forwards it unchanged; this override adds no check on its
        // type.
        return (GlideTypedRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(String string) {
        return (GlideTypedRequest<TranscodeType>) super.load(string);
    }

    @Override
    public GlideTypedRequest<TranscodeType> lock() {
        // Adds no behavior beyond narrowing the return type; the superclass alone decides what
        // locking does.
        return (GlideTypedRequest<TranscodeType>) super.lock();
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalCenterCrop() {
        return (GlideTypedRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalCenterInside() {
        return (GlideTypedRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalFitCenter() {
        return (GlideTypedRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideTypedRequest<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Width and height are forwarded as given; no range check is done here.
        return (GlideTypedRequest<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public GlideTypedRequest<TranscodeType> placeholder(int resourceId) {
        // The resource id and drawable overloads are each forwarded unchanged.
        return (GlideTypedRequest<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public GlideTypedRequest<TranscodeType> placeholder(Drawable placeholderDrawable) {
        return (GlideTypedRequest<TranscodeType>) super.placeholder(placeholderDrawable);
    }

    /**
     * This Priority is Glide's priority type, imported from com.bumptech.glide, not the options class.
     */
    @Override
    public GlideTypedRequest<TranscodeType> priority(Priority priority) {
        return (GlideTypedRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> GlideTypedRequest<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y value) {
        // Y ties the value's type to the option, so a mismatched value fails to compile.
        return (GlideTypedRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideTypedRequest<TranscodeType> signature(Key key) {
        return (GlideTypedRequest<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideTypedRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // The float is forwarded as given; no bound is checked here.
        return (GlideTypedRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideTypedRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideTypedRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    public GlideTypedRequest<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // Only Bitmap transformations are accepted, whatever TranscodeType is, because the
        // parameter type is fixed to Bitmap.
        return (GlideTypedRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public GlideTypedRequest<TranscodeType> useAnimationPool(boolean flag) {
        // The flag is forwarded unchanged, and the builder itself is returned with its narrowed
        // type.
        return (GlideTypedRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    // endregion overrides
}
