/*
 * Sizes an ImageView to follow its drawable's proportions, using a mode read once from XML
 * attributes in the constructor. onMeasure takes the space offered by the measure specs minus
 * padding, may shrink it to a fraction of a chosen ancestor's size, then derives the height from
 * the width, the width from the height, or fits both, and passes exact specs to
 * ImageView.onMeasure. With no drawable, no mode bit, or no usable intrinsic size, the incoming
 * specs go to the superclass unchanged.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidthRatio ;

    private final boolean matchHeightRatio ;

    /**
     * Id of the ancestor whose scaled size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentViewId ;

    private final double widthRatio ;

    private final double heightRatio ;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0) ;
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle) ;

        TypedArray a ;

        a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0) ;
        // aspectMatch is a bit field. Bit value 1 derives the height from the width, bit value 2
        // derives the width from the height, and 3 fits the whole drawable inside the available
        // box.
        this.matchWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1 ;
        this.matchHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2 ;
        // Without an id, no ancestor is used to limit the size.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID) ;
        // Both ratios default to 1, and while both are 1 onMeasure skips the ancestor lookup even
        // when an id is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1) ;
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1) ;
        // The TypedArray must be recycled once read; every value is already copied into the final
        // fields.
        a.recycle() ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec) ,
            heightMode = MeasureSpec.getMode(heightMeasureSpec) ,
            widthSize = MeasureSpec.getSize(widthMeasureSpec) ,
            heightSize = MeasureSpec.getSize(heightMeasureSpec),
            widthPadding, heightPadding ;
        double maxWidth, maxHeight, maxWidthFromParent, maxHeightFromParent ;

        widthPadding = getPaddingLeft() + getPaddingRight() ;
        heightPadding = getPaddingTop() + getPaddingBottom() ;

        maxWidth = widthSize - widthPadding ;
        maxHeight = heightSize - heightPadding ;

        if ((this.parentViewId != View.NO_ID) && (this.widthRatio != 1 || this.heightRatio != 1)) {
            ViewParent ancestor ;

            // The walk starts at the direct parent and ends at the first view with the id, or when
            // getParent returns null or something that is not a View, leaving the limits
            // unchanged.
            ancestor = getParent() ;

            // Walk up the view hierarchy until the view with the configured id is found
            while (ancestor instanceof View) {
                View parent = (View) ancestor ;

                if (parent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams params ;

                    params = parent.getLayoutParams() ;

                    if (params != null) {
                        // Only a positive layout width is a fixed size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used instead.
                        // Example: measured width 1000, widthRatio 0.5 and padding 20 give 480.
                        maxWidthFromParent = (((params.width > 0) ? params.width : parent.getMeasuredWidth()) * this.widthRatio) - widthPadding ;
                        maxHeightFromParent = ((params.height > 0) ? (params.height * this.heightRatio) : (parent.getMeasuredHeight() * this.heightRatio)) - heightPadding ;

                        // A limit only ever tightens, and a result of zero or less is ignored.
                        if (maxWidthFromParent > 0 && maxWidth > maxWidthFromParent) {
                            maxWidth = maxWidthFromParent ;
                        }
                        if (maxHeightFromParent > 0 && maxHeight > maxHeightFromParent) {
                            maxHeight = maxHeightFromParent ;
                        }
                    }

                    // Only the nearest matching ancestor counts, even when its layout params are
                    // null and no limit was applied.
                    break ;
                } else {
                    ancestor = parent.getParent() ;
                }
            }
        }

        Drawable d = getDrawable() ;

        if (d != null) {
            if (this.matchWidthRatio && this.matchHeightRatio) {
                // keep aspect ratio
                double w, h, scaleW, scaleH, scale ;

                w = d.getIntrinsicWidth() ;
                h = d.getIntrinsicHeight() ;

                // Drawables with no intrinsic size report -1, so there is nothing to scale.
                if (w <= 0 || h <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    scaleW = Math.abs(maxWidth / w) ;
                    scaleH = Math.abs(maxHeight / h) ;

                    // The smaller scale makes the drawable fit both limits. Example: limits
                    // 300x300 and drawable 400x200 give scales 0.75 and 1.5, so 0.75 and a size of
                    // 300x150 plus padding.
                    scale = Math.min(scaleW, scaleH) ;

                    // Adding 0.5 before the int cast rounds the non-negative size to the nearest
                    // pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + (scale * w)) + widthPadding,
                                        MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + (scale * h)) + heightPadding,
                                        MeasureSpec.EXACTLY)) ;
                }
            } else if (this.matchWidthRatio) {
                double w, h ;

                w = d.getIntrinsicWidth() ;

                if (w > 0) {
                    h = d.getIntrinsicHeight() ;

                    // The width spec keeps its mode and takes maxWidth, which an ancestor may have
                    // narrowed. Example: maxWidth 200 and drawable 400x300 give a height of 150
                    // plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth) + widthPadding,
                                        widthMode),
                            MeasureSpec.makeMeasureSpec(
                                        (int)(0.5 + (maxWidth * h / w)) + heightPadding,
                                        MeasureSpec.EXACTLY)) ;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec) ;
                }
            } else if (this.matchHeightRatio) {
                double w, h ;

                h = d.getIntrinsicHeight() ;

                if (h > 0) {
                    w = d.getIntrinsicWidth() ;

                    // Mirror of the width case. Example: maxHeight 150 and drawable 400x300 give a
                    // width of 200 plus padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                        (int)(0.5 + (maxHeight * w / h)) + widthPadding,
                                        MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight) + heightPadding,
                                        heightMode)) ;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec) ;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
