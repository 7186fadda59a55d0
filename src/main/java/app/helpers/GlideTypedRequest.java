package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.j_2;

import java.io.File;

import l3.a_2;

import t2.b_2;

import v2.d_2;

/**
 * Request builder whose chained methods return this type instead of the base type, so a chain
 * keeps access to this subclass. Each cast holds only while the superclass returns this object or
 * a copy of it. A method that returned a plain base builder would fail with ClassCastException.
 */
public class GlideTypedRequest<TranscodeType> extends j_2<TranscodeType> {
    /**
     * GlideRequestManager.a creates every typed request through this constructor.
     */
    public GlideTypedRequest(
            c_2 glide,
            com.bumptech.glide.k_2 requestManager,
            Class<TranscodeType> transcodeClass,
            Context context
    ) {
        super(glide, requestManager, transcodeClass, context);
    }

    // region overrides

    @Override
    public GlideTypedRequest<TranscodeType> i0(l3.g_2<TranscodeType> requestListener) {
        return (GlideTypedRequest<TranscodeType>) super.i0(requestListener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> a(a_2<?> requestOptions) {
        return (GlideTypedRequest<TranscodeType>) super.a(requestOptions);
    }


    /**
     * A copy made by Object.clone keeps this runtime class, and the cast relies on that.
     */
    @Override
    public GlideTypedRequest<TranscodeType> clone() {
        return (GlideTypedRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideTypedRequest<TranscodeType> d(Class<?> resourceClass) {
        return (GlideTypedRequest<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public GlideTypedRequest<TranscodeType> e(d_2 signature) {
        return (GlideTypedRequest<TranscodeType>) super.e(signature);
    }

    /**
     * This type is fully qualified because the imported a_2 is the options type taken by a.
     */
    @Override
    public GlideTypedRequest<TranscodeType> f(com.bumptech.glide.load.resource.bitmap.a_2 strategy) {
        return (GlideTypedRequest<TranscodeType>) super.f(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> v0(l3.g_2<TranscodeType> targetListener) {
        return (GlideTypedRequest<TranscodeType>) super.v0(targetListener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> w0(Uri uri) {
        return (GlideTypedRequest<TranscodeType>) super.w0(uri);
    }

    @Override
    public GlideTypedRequest<TranscodeType> x0(File file) {
        return (GlideTypedRequest<TranscodeType>) super.x0(file);
    }

    /**
     * This takes any model. The narrower overloads for Uri, File and String only cast the
     * superclass result in the same way.
     */
    @Override
    public GlideTypedRequest<TranscodeType> y0(Object model) {
        return (GlideTypedRequest<TranscodeType>) super.y0(model);
    }

    @Override
    public GlideTypedRequest<TranscodeType> z0(String string) {
        return (GlideTypedRequest<TranscodeType>) super.z0(string);
    }

    @Override
    public GlideTypedRequest<TranscodeType> L() {
        return (GlideTypedRequest<TranscodeType>) super.L();
    }

    @Override
    public GlideTypedRequest<TranscodeType> M() {
        return (GlideTypedRequest<TranscodeType>) super.M();
    }

    @Override
    public GlideTypedRequest<TranscodeType> N() {
        return (GlideTypedRequest<TranscodeType>) super.N();
    }

    @Override
    public GlideTypedRequest<TranscodeType> O() {
        return (GlideTypedRequest<TranscodeType>) super.O();
    }

    @Override
    public GlideTypedRequest<TranscodeType> R(int overrideWidth, int overrideHeight) {
        return (GlideTypedRequest<TranscodeType>) super.R(overrideWidth, overrideHeight);
    }

    @Override
    public GlideTypedRequest<TranscodeType> T(int resourceId) {
        return (GlideTypedRequest<TranscodeType>) super.T(resourceId);
    }

    @Override
    public GlideTypedRequest<TranscodeType> U(Drawable placeholderDrawable) {
        return (GlideTypedRequest<TranscodeType>) super.U(placeholderDrawable);
    }

    /**
     * This h_2 is Glide's priority type, imported from com.bumptech.glide, not the options class.
     */
    @Override
    public GlideTypedRequest<TranscodeType> V(h_2 priority) {
        return (GlideTypedRequest<TranscodeType>) super.V(priority);
    }

    @Override
    public <Y> GlideTypedRequest<TranscodeType> Z(t2.c_2<Y> option, Y value) {
        return (GlideTypedRequest<TranscodeType>) super.Z(option, value);
    }

    @Override
    public GlideTypedRequest<TranscodeType> a0(b_2 key) {
        return (GlideTypedRequest<TranscodeType>) super.a0(key);
    }

    @Override
    public GlideTypedRequest<TranscodeType> b0(float sizeMultiplier) {
        return (GlideTypedRequest<TranscodeType>) super.b0(sizeMultiplier);
    }

    @Override
    public GlideTypedRequest<TranscodeType> c0(boolean isCacheable) {
        return (GlideTypedRequest<TranscodeType>) super.c0(isCacheable);
    }

    @Override
    public GlideTypedRequest<TranscodeType> f0(t2.g_2<Bitmap> transformation) {
        return (GlideTypedRequest<TranscodeType>) super.f0(transformation);
    }

    @Override
    public GlideTypedRequest<TranscodeType> h0(boolean isTransformationRequired) {
        return (GlideTypedRequest<TranscodeType>) super.h0(isTransformationRequired);
    }

    // endregion overrides
}
