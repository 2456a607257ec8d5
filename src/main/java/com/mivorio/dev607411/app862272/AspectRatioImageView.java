/*
 * Sizes an image view to its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the styled attributes once into final fields. onMeasure
 * then shrinks the space offered by the parent to that ancestor fraction, if one applies. It turns
 * the drawable's intrinsic proportions into EXACTLY measure specs for the dimension or dimensions
 * being derived, and hands the rest to ImageView.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags come from one integer attribute, so a value of 3 sets both and makes onMeasure
     * fit the drawable inside the available box.
     */
    private final boolean adjustHeightFromWidth;
    private final boolean adjustWidthFromHeight;
    /**
     * Resource id of the ancestor whose size caps this view; it is matched against ids while
     * walking up the parent chain.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's width and height; both default to 1.0, and the cap is only
     * applied when at least one differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1: derive height from width, bit 2: derive width from height
        this.adjustHeightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.adjustWidthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor was given, which turns off the ancestor cap below.
        this.ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    /**
     * Works on content size (spec size minus padding) and adds padding back to every spec it
     * builds, so padding never affects the computed ratio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        {
            double widthX = widthSize - paddingWidth;
            double heightY = heightSize - paddingHeight;

            // An ancestor id alone is not enough: with both ratios at 1.0 the whole walk is
            // skipped.
            if ((this.ratioParentId != View.NO_ID) && ((this.widthRatio != 1.0f) || (this.heightRatio != 1.0f)))
            {
                // Limit the available size to a fraction of the designated ancestor's size
                View parent = (View) getParent();
                while (parent != null)
                {
                    if (parent.getId() == this.ratioParentId)
                    {
                        ViewGroup.LayoutParams lp = parent.getLayoutParams();
                        if (lp != null)
                        {
                            // A fixed positive layout size wins; for MATCH_PARENT or WRAP_CONTENT
                            // (negative constants) the ancestor's last measured size is used,
                            // which is 0 before its first measure pass.
                            double parentWidth = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
                            parentWidth *= this.widthRatio;
                            // Example: ancestor 1000 px wide, widthRatio 0.5, padding 20 gives a
                            // cap of 480 on the content width.
                            parentWidth -= paddingWidth;
                            double parentHeight;
                            if (lp.height > 0)
                            {
                                parentHeight = lp.height;
                            }
                            else
                            {
                                parentHeight = parent.getMeasuredHeight();
                            }
                            parentHeight *= this.heightRatio;
                            parentHeight -= paddingHeight;

                            // A cap of zero or below, such as an unmeasured ancestor, leaves the
                            // available size unchanged, and the cap can only shrink it.
                            if (parentWidth > 0.0)
                            {
                                if (widthX > parentWidth)
                                {
                                    widthX = parentWidth;
                                }
                            }
                            if (parentHeight > 0.0)
                            {
                                if (heightY > parentHeight)
                                {
                                    heightY = parentHeight;
                                }
                            }
                        }
                        // The walk stops at the first matching id even if it has no layout params,
                        // so a deeper ancestor with the same id is never used.
                        break;
                    }
                    // The window's root parent is no View: the walk ends there.
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                }
            }

            Drawable d = getDrawable();
            if (d != null)
            {
                // Uniform scale that fits both limits: a 200x100 drawable in a 300x300 box gets
                // min(1.5, 3) = 1.5 and measures 300x150 plus padding, rounded to the nearest
                // pixel.
                if (this.adjustHeightFromWidth && this.adjustWidthFromHeight)
                {
                    double dw = d.getIntrinsicWidth();
                    double dh = d.getIntrinsicHeight();
                    if ((dw > 0) && (dh > 0))
                    {
                        double widthRatio = Math.min(Math.abs(widthX / dw), Math.abs(heightY / dh));
                        super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dw * widthRatio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dh * widthRatio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    }
                    else
                    {
                        // Drawables without intrinsic size, for example colors reporting -1, fall
                        // back to normal ImageView measuring.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.adjustHeightFromWidth)
                {
                    double dw = d.getIntrinsicWidth();
                    if (dw > 0)
                    {
                        double dh = d.getIntrinsicHeight();
                        // Width keeps the parent's spec; height is forced. Example: content width
                        // 300 and a 200x100 drawable give (int)(0.5 + 150) = 150.
                        int height = (int) (0.5 + (widthX * dh / dw));
                        super.onMeasure(
                                widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height + paddingHeight, MeasureSpec.EXACTLY));
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else if (this.adjustWidthFromHeight)
                {
                    double dh = d.getIntrinsicHeight();
                    if (dh > 0)
                    {
                        double dw = d.getIntrinsicWidth();
                        // Mirror of the height case: a content height of 150 with a 200x100
                        // drawable gives a forced width of 300 while the height spec is passed
                        // through.
                        int width = (int) (0.5 + (heightY * dw / dh));
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec(width + paddingWidth, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
