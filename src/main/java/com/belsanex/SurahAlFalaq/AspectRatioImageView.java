package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * ImageView that sizes one or both sides from the drawable's aspect ratio,
 * optionally limited by a ratio of a reference ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

    // see onMeasure
    private final boolean adjustWidth;

    // see onMeasure
    private final boolean adjustHeight;

    // see onMeasure
    private final int referenceViewId;

    // see onMeasure
    private final double widthRatio;

    // see onMeasure
    private final double heightRatio;

    /* OVERRIDDEN METHODS: Construction and Layout - BEGIN */

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Indexes 0 to 3 follow the order of ViewAttrs.styleable.AspectRatioImageView, so
        // reordering that array changes what each read returns.
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 0x1 enables width adjustment and bit 0x2 height adjustment. A value of 3 enables
        // both, and the default 0 leaves measuring to ImageView.
        adjustWidth = (a.getInt(0, 0) & 0x1) == 0x1;
        adjustHeight = (a.getInt(0, 0) & 0x2) == 0x2;
        // -1 means no reference view, and the ancestor search in onMeasure is then skipped.
        referenceViewId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);
        // This is recycled only after all four reads; the TypedArray must not be touched
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthOffsets = this.getPaddingLeft() + this.getPaddingRight();
        int heightOffsets = this.getPaddingTop() + this.getPaddingBottom();
        // The limits start as the spec sizes less padding, so they describe the space for the
        // image alone.
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - heightOffsets;
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - widthOffsets;
        ViewParent parent = null;

        // Limit the size to a ratio of the reference ancestor view's size, if one is set
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            parent = getParent();
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is an explicit dimension. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used instead.
                        // Example: lp.height 800, heightRatio 0.5 and vertical padding 20 give
                        // maxHeight 380.
                        double maxWidth = lp.width > 0 ? lp.width * widthRatio - widthOffsets :
                                view.getMeasuredWidth() * widthRatio - widthOffsets;
                        double maxHeight = lp.height > 0 ? lp.height * heightRatio - heightOffsets :
                                view.getMeasuredHeight() * heightRatio - heightOffsets;
                        // A reference limit can only shrink a limit, never grow it, and a
                        // non-positive one is ignored.
                        if (maxHeight > 0) {
                            heightLimit = heightLimit > maxHeight ? maxHeight : heightLimit;
                        }
                        if (maxWidth > 0) {
                            widthLimit = widthLimit > maxWidth ? maxWidth : widthLimit;
                        }
                    }
                    // Only the nearest ancestor with the id counts. If none matches, the limits
                    // stay as they were.
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable imageDrawable = getDrawable();
        if (imageDrawable != null) {
            double ratio;
            if (adjustHeight && adjustWidth) {
                double imageWidth = imageDrawable.getIntrinsicWidth();
                double imageHeight = imageDrawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1. The specs are then left unchanged
                // and ImageView measures normally.
                if (imageWidth > 0 && imageHeight > 0) {
                    // An UNSPECIFIED side (a scrolling parent's, often of size 0) sets no limit.
                    double widthRatio = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
                            : Math.abs(widthLimit / imageWidth);
                    double heightRatio = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE
                            : Math.abs(heightLimit / imageHeight);
                    // The smaller scale fits the image inside both limits and keeps its shape.
                    // Example: limits 300x400 and a 600x400 image give scales 0.5 and 1.0. The
                    // scale is 0.5, giving 300x200 plus padding. With neither side limited the
                    // image keeps its own size.
                    ratio = Math.min(widthRatio, heightRatio);
                    if (ratio == Double.MAX_VALUE) {
                        ratio = 1;
                    }
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (ratio * imageWidth + .5) + widthOffsets, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (ratio * imageHeight + .5) + heightOffsets, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                // Height follows the width
                double imageWidth = imageDrawable.getIntrinsicWidth();
                if (imageWidth > 0) {
                    // Only the height spec is replaced; the width spec passes through. Example: a
                    // width limit of 300 and a 600x400 image give a height of 200 plus padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (((widthLimit * imageDrawable.getIntrinsicHeight()) / imageWidth) + .5)
                                    + heightOffsets, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                if (adjustHeight) {
                    // Width follows the height
                    double imageHeight = imageDrawable.getIntrinsicHeight();
                    if (imageHeight > 0) {
                        // Only the width spec is replaced. Example: a height limit of 200 and a
                        // 600x400 image give a width of 300 plus padding.
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                                (int) (((heightLimit * imageDrawable.getIntrinsicWidth()) / imageHeight) + .5)
                                        + widthOffsets, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /* OVERRIDDEN METHODS: Construction and Layout - END */
}
