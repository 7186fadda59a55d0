/*
 * Subclasses Glide's request manager so the requests it builds come back as GlideTypedRequest and
 * the options it stores are GlideRequestOptions. as creates each typed request. The asBitmap,
 * asDrawable, asFile and load overrides call the superclass and narrow its result by cast.
 * setRequestOptions converts options of any other class before handing them on.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;

import java.io.File;

import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    public GlideRequestManager(
            Glide glide,
            com.bumptech.glide.manager.Lifecycle lifecycle,
            com.bumptech.glide.manager.RequestManagerTreeNode requestTracker,
            Context context
    ) {
        // All four arguments go to the superclass unchanged; this class declares no fields of its
        // own.
        super(glide, lifecycle, requestTracker, context);
    }

    // region overrides

    @Override
    public <ResourceType> GlideTypedRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // The casts in asBitmap, asDrawable, asFile and load hold only if the superclass builds its requests through
        // this method.
        return new GlideTypedRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideTypedRequest<Bitmap> asBitmap() {
        // Each narrowing cast here throws ClassCastException at call time if the superclass result
        // is not a GlideTypedRequest.
        return (GlideTypedRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideTypedRequest<Drawable> asDrawable() {
        return (GlideTypedRequest<Drawable>) super.asDrawable();
    }

    @Override
    public GlideTypedRequest<File> asFile() {
        return (GlideTypedRequest<File>) super.asFile();
    }

    @Override
    public GlideTypedRequest<Drawable> load(Uri uri) {
        // The three load overloads keep the superclass's Drawable result type; the model is passed
        // on unchanged and only the returned type is narrowed.
        return (GlideTypedRequest<Drawable>) super.load(uri);
    }

    @Override
    public GlideTypedRequest<Drawable> load(File file) {
        return (GlideTypedRequest<Drawable>) super.load(file);
    }

    @Override
    public GlideTypedRequest<Drawable> load(String string) {
        return (GlideTypedRequest<Drawable>) super.load(string);
    }

    @Override
    public void setRequestOptions(RequestOptions options) {
        // An instance of this class is stored as is. Anything else, including a plain
        // RequestOptions or null, takes the else branch and is copied by apply onto a fresh
        // GlideRequestOptions.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    // endregion overrides
}
