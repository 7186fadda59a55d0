package app.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import l3.a_2;
import l3.h_2;

import t2.b_2;
import t2.c_2;

import v2.d_2;

/**
 * Options whose chained methods return this type, so a chain keeps the subclass. Each cast holds
 * only while the superclass returns this object or a copy of it.
 */
public final class GlideRequestOptions extends h_2 {

    // region overrides

    @Override
    public GlideRequestOptions a0(b_2 key) {
        return (GlideRequestOptions) super.a0(key);
    }

    @Override
    public GlideRequestOptions b0(float sizeMultiplier) {
        return (GlideRequestOptions) super.b0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions c0(boolean isCacheable) {
        return (GlideRequestOptions) super.c0(isCacheable);
    }

    @Override
    public GlideRequestOptions f0(t2.g_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.f0(transformation);
    }

    @Override
    public GlideRequestOptions h0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.h0(isTransformationRequired);
    }

    /**
     * GlideRequestManager.x uses this to copy options of another type into a new instance.
     */
    @Override
    public GlideRequestOptions a(a_2<?> options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * A copy keeps this runtime class, so the cast holds.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions d(Class<?> resourceClass) {
        return (GlideRequestOptions) super.d(resourceClass);
    }

    @Override
    public GlideRequestOptions e(d_2 signature) {
        return (GlideRequestOptions) super.e(signature);
    }

    @Override
    public GlideRequestOptions f(com.bumptech.glide.load.resource.bitmap.a_2 strategy) {
        return (GlideRequestOptions) super.f(strategy);
    }

    @Override
    public GlideRequestOptions L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public GlideRequestOptions M() {
        return (GlideRequestOptions) super.M();
    }

    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions R(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.R(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestOptions T(int resourceId) {
        return (GlideRequestOptions) super.T(resourceId);
    }

    @Override
    public GlideRequestOptions U(Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.U(placeholderDrawable);
    }

    /**
     * The priority type is fully qualified because the imported h_2 is this class's base options
     * type.
     */
    @Override
    public GlideRequestOptions V(com.bumptech.glide.h_2 priority) {
        return (GlideRequestOptions) super.V(priority);
    }

    /**
     * Here c_2 is the imported t2.c_2 option type, and Y ties the option to its value.
     */
    @Override
    public <Y> GlideRequestOptions Z(c_2<Y> option, Y value) {
        return (GlideRequestOptions) super.Z(option, value);
    }

    // endregion overrides
}
