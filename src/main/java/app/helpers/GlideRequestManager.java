package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;

import java.io.File;

import l3.h_2;

/**
 * Request manager that hands out GlideTypedRequest builders, so callers get the narrowed return
 * types.
 */
public class GlideRequestManager extends com.bumptech.glide.k_2 {
    public GlideRequestManager(
            c_2 glide,
            i3.l_2 lifecycle,
            i3.q_2 requestTracker,
            Context context
    ) {
        super(glide, lifecycle, requestTracker, context);
    }

    // region overrides

    @Override
    public <ResourceType> GlideTypedRequest<ResourceType> a(Class<ResourceType> resourceClass) {
        // The casts in c, g, m, q, r and s hold only if the superclass builds its requests through
        // this method.
        return new GlideTypedRequest<>(g, this, resourceClass, h);
    }

    @Override
    public GlideTypedRequest<Bitmap> c() {
        return (GlideTypedRequest<Bitmap>) super.c();
    }

    @Override
    public GlideTypedRequest<Drawable> g() {
        return (GlideTypedRequest<Drawable>) super.g();
    }

    @Override
    public GlideTypedRequest<File> m() {
        return (GlideTypedRequest<File>) super.m();
    }

    @Override
    public GlideTypedRequest<Drawable> q(Uri uri) {
        return (GlideTypedRequest<Drawable>) super.q(uri);
    }

    @Override
    public GlideTypedRequest<Drawable> r(File file) {
        return (GlideTypedRequest<Drawable>) super.r(file);
    }

    @Override
    public GlideTypedRequest<Drawable> s(String string) {
        return (GlideTypedRequest<Drawable>) super.s(string);
    }

    @Override
    public void x(h_2 options) {
        // Options of this type are used as they are. Any other options are first merged into a new
        // GlideRequestOptions, so the superclass only receives this type here.
        if (options instanceof GlideRequestOptions) {
            super.x(options);
        } else {
            super.x(new GlideRequestOptions().a(options));
        }
    }

    // endregion overrides
}
