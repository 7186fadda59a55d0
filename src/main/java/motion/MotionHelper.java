/*
 * Constraint helper that also listens to MotionLayout transitions and fans one progress value out
 * to views. setProgress stores the value, then calls updateView on either the referenced views or
 * the sibling views that are not helpers. updateView, drawHelper and the four transition callbacks
 * have empty bodies, so this class by itself changes no view. init reads the onShow and onHide
 * flags from XML attributes.
 */
package motion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

/**
 * Helper widget for {@link MotionLayout} that passes a progress value to its views.
 */
public class MotionHelper extends ConstraintHelper implements MotionLayout.TransitionListener {
    /**
     * The field is public and can be written directly; only setProgress also pushes the new value
     * to views.
     */
    public float progress = 0;

    public float getProgress() {
        return progress;
    }

    /**
     * Stores the progress and passes it to each referenced view, or to every
     * sibling that is not a helper when no views are referenced.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        // With mCount above zero, targetViews is rebuilt from the parent on every call, and only its
        // first mCount entries are updated.
        if (mCount > 0) {
            // This cast requires the parent to be a ConstraintLayout; any other parent type makes
            // it throw ClassCastException.
            this.targetViews = getViews((ConstraintLayout) this.getParent());
            for (int i = 0; i < mCount; i++) {
                View view = this.targetViews[i];
                 updateView(view, progress);
            }
        } else {
            // Here any ViewGroup parent will do. Helper siblings, this one included, are skipped,
            // so a parent with three views and one helper gets three updateView calls.
            ViewGroup pg = (ViewGroup) this.getParent();
            int count = pg.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = pg.getChildAt(i);
                if (child instanceof MotionHelper) {
                    continue;
                }
                updateView(child, progress);
            }
        }
    }

    public View[] targetViews;

    public boolean onHide;
    public boolean onShow;


    protected MotionHelper() {
        // Passes a null context to ConstraintHelper; being protected, this constructor is
        // reachable only from subclasses and this package.
        super((Context)null);
    }


    public boolean isOnShow() {
        return this.onShow;
    }

    public boolean isOnHide() {
        return this.onHide;
    }

    public boolean isActive() {
        // Always false in this class.
        return false;
    }

    public void updateView(View view, float progress) {}

    public void drawHelper(Canvas canvas) {}

    @Override
    public void onTransitionStarted(MotionLayout mpl, int start, int end) {}

    @Override
    public void onTransitionCompleted(MotionLayout mpl, int currentId) {}

    @Override
    public void onTransitionChange(MotionLayout mpl, int start, int end, float progress) {}

    @Override
    public void onTransitionTrigger(MotionLayout mpl, int triggerId, boolean positive, float progress) {}

    @Override
    public void init(AttributeSet attrs) {
        super.init(attrs);
        if (attrs != null) {
            // Only the attributes present in attrs are visited. Absent ones keep the current field
            // values, which start false, and each getBoolean falls back to the current value.
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.MotionHelper);
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.MotionHelper_onShow) {
                    this.onShow = a.getBoolean(attr, this.onShow);
                } else if (attr == R.styleable.MotionHelper_onHide) {
                    this.onHide = a.getBoolean(attr, this.onHide);
                }
            }
            // Recycling hands the TypedArray back to the system, so it must not be read after this
            // point.
            a.recycle();
        }
    }

}
