/*
 * Draws a filled circle with a two-ring shadow beneath the ImageView's own drawable, sized from
 * the view's smaller side. setColor sets the fill and derives a darker pressed shade, and
 * setPressed switches the paint between the two. The transform methods animate color and rotation
 * between an add state (rotation 0) and a close state (rotation 45 degrees); mIsTransformedToClose
 * records the state last reached and gates which transform may run. Each constructor calls init,
 * which creates the paints before any draw or color change uses them.
 */
package com.bellato.gymjournal.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellato.gymjournal.R;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Floating circle {@link ImageView}.</p>
 *
 * <p>Press state available.</p>
 */
public class CirclePlusButton extends ImageView
{
    /**
     * Subtracted from each RGB channel to get the pressed shade, for example 0xFF3366 becomes
     * 0xF72B5E.
     */
    private static final int     PRESSED_COLOR_LIGHTDOWN        = 8;
    /**
     * Middle stop of the inner shadow gradient.
     */
    private static final int     HALF_TRANSPARENT_BLACK         = Color.argb(0x80, 0x00, 0x00, 0x00);

    private int     defaultColor = Color.BLACK;

    private int     pressedColor;
    private Paint   circlePaint;
    private Paint   shadowPaint;
    private float   outerPadding;
    private float   shadowStrokeWidth;
    /**
     * Together with centerX and centerY, these are set in onSizeChanged and stay 0 until the first
     * layout.
     */
    private int     outerRadius;
    private int     centerX;
    private int     centerY;

    /**
     * True only once a close transform has finished, not while one is still animating.
     */
    private boolean mIsTransformedToClose;

    public CirclePlusButton(Context context)
    {
        super(context);
        init(context, null);
    }

    public CirclePlusButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public CirclePlusButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);

        // The check covers calls that arrive before init has created the paint.
        if (circlePaint != null)
        {
            circlePaint.setColor(pressed ? pressedColor : defaultColor);
        }

        // The paint color changed, so the view must redraw to show it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw basic circle
        canvas.drawCircle(centerX, centerY, outerRadius - outerPadding, circlePaint);

        // Draw shadow
        final float smallOffset = shadowStrokeWidth / 2;
        // The shadow is two stroked ovals straddling the circle's edge, offset by half the stroke
        // width: with stroke 4 and a circle rect of 4..96, the outer ring's rect is 2..98 and the
        // inner ring's rect is 6..94.
        final RectF circleRect, outerRect, innerRect;

        // The rect spans outerRadius-outerPadding around the center. With w=h=100 and padding 4
        // that is 4..96, matching the circle of radius 46 at (50,50).
        final float left = centerX - outerRadius + outerPadding;
        final float right = centerX + outerRadius - outerPadding;

        final float top = centerY - outerRadius + outerPadding;
        final float bottom = centerY + outerRadius - outerPadding;

        circleRect = new RectF(left, top, right, bottom);

        outerRect = new RectF(
                circleRect.left - smallOffset,  circleRect.top - smallOffset,
                circleRect.right + smallOffset, circleRect.bottom + smallOffset
        );

        innerRect = new RectF(
                circleRect.left + smallOffset,  circleRect.top + smallOffset,
                circleRect.right - smallOffset, circleRect.bottom - smallOffset
        );

        // setColor also resets alpha, so the alpha must be set after it. 0.1 opacity gives alpha
        // 25 and 0.4 gives 102.
        // The gradient of the previous draw is cleared, so the outer ring stays plain black.
        shadowPaint.setShader(null);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(opacityToAlpha(.1f));
        canvas.drawOval(outerRect, shadowPaint);

        // The gradient runs from the inner rect's top to its bottom, going from transparent
        // through half-black at 80% to black, so the inner ring darkens toward the bottom; CLAMP
        // holds the end colors beyond the rect.
        shadowPaint.setShader(new LinearGradient(
                        innerRect.centerX(), innerRect.top,
                        innerRect.centerX(), innerRect.bottom,
                        new int[]{0, HALF_TRANSPARENT_BLACK, Color.BLACK},
                        new float[] {0, .8f, 1f},
                        Shader.TileMode.CLAMP
        ));

        // The paint alpha scales the gradient's own colors as well, so the bottom black ends at
        // alpha 102.
        shadowPaint.setAlpha(opacityToAlpha(.4f));
        canvas.drawOval(innerRect, shadowPaint);

        // Called last so the drawable sits on top of the circle and its shadow.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // For 100x60 this gives center (50,30) and outerRadius 30, so the circle fits the shorter
        // side.
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
    }

    /**
     * Animate button to "add mode".
     */
    public void transformToAddButton(@Nullable final AnimatorListenerAdapter listenerAdapter)
    {
        // Does nothing unless the button is in close state; a call made while the close animation
        // is still running is ignored, because the flag is set only when that animation ends.
        if (mIsTransformedToClose)
        {
            final long animationTime = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);

            final Integer colorStart = this.getResources().getColor(R.color.close_select_exercise_panel_btn_color);
            final Integer colorEnd = this.getResources().getColor(R.color.main_red);

            // ArgbEvaluator interpolates each channel separately, and each frame goes through
            // setColor, so the pressed shade follows the animated color.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
            colorAnimation.setDuration(animationTime);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animator)
                {
                    int animatedValueColor = (Integer)animator.getAnimatedValue();
                    setColor(animatedValueColor);
                }
            });

            // With a single value the animation runs from the current rotation to 0.
            ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(this, "rotation", 0f);
            rotateAnimation.setDuration(animationTime);
            // Only the rotation animator reports to the caller; the color animator runs alongside
            // it with the same duration and has no end listener.
            rotateAnimation.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // Animator also calls onAnimationEnd after a cancel, so the flag is cleared in
                    // that case too, and the caller's listener receives the cancel callback
                    // followed by the end callback.
                    mIsTransformedToClose = false;

                    if (listenerAdapter != null)
                    {
                        listenerAdapter.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                    super.onAnimationCancel(animation);

                    if (listenerAdapter != null)
                    {
                        listenerAdapter.onAnimationCancel(animation);
                    }
                }
            });
            colorAnimation.start();
            rotateAnimation.start();
        }
    }

    /**
     * Animate button to "close mode".
     */
    public void transformToCloseButton(boolean animate, @Nullable final AnimatorListenerAdapter listenerAdapter)
    {
        if (!mIsTransformedToClose)
        {
            // Colors are looked up even when animate is false, because the instant path below uses
            // colorEnd.
            final long animationTime = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);

            final Integer colorStart = this.getResources().getColor(R.color.main_red);
            final Integer colorEnd = this.getResources().getColor(R.color.close_select_exercise_panel_btn_color);

            if (animate)
            {
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
                colorAnimation.setDuration(animationTime);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator)
                    {
                        int animatedValueColor = (Integer)animator.getAnimatedValue();
                        setColor(animatedValueColor);
                    }
                });

                // Animates from the current rotation to 45 degrees, which turns the plus icon
                // diagonal.
                ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(this, "rotation", 45f);
                rotateAnimation.setDuration(animationTime);
                rotateAnimation.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        mIsTransformedToClose = true;

                        if (listenerAdapter != null)
                        {
                            listenerAdapter.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                        super.onAnimationCancel(animation);

                        if (listenerAdapter != null)
                        {
                            listenerAdapter.onAnimationCancel(animation);
                        }
                    }
                });

                colorAnimation.start();
                rotateAnimation.start();
            }
            else
            {
                // Applies the end state at once; the listener is not called on this path.
                this.setColor(colorEnd);
                this.setRotation(45f);
                mIsTransformedToClose = true;
            }
        }
    }

    public void setColor(int color)
    {
        this.defaultColor = color;
        // Recomputed on every color change so the pressed shade always matches the current fill.
        this.pressedColor = getHighlightColor(color, PRESSED_COLOR_LIGHTDOWN);
        circlePaint.setColor(this.defaultColor);
        invalidate();
    }

    private void init(Context context, AttributeSet attrs)
    {
        // Focusable and clickable, so the view receives pressed states that trigger setPressed.
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);

        // Both dimensions are resolved to pixels.
        outerPadding       = getResources().getDimension(R.dimen.cpb_outer_padding);
        shadowStrokeWidth  = getResources().getDimension(R.dimen.cpb_shadow_stroke_width);

        mIsTransformedToClose = false;

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(shadowStrokeWidth);
        // STROKE style makes drawOval paint a ring of width shadowStrokeWidth instead of a filled
        // disc.
        shadowPaint.setStyle(Paint.Style.STROKE);

        int    defaultColorValue = Color.BLACK;

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePlusButton);
            // Falls back to black when the layout sets no color attribute.
            defaultColorValue = a.getColor(R.styleable.CirclePlusButton_color, defaultColorValue);
            a.recycle();
        }

        // Must run after circlePaint is created, because setColor writes to it.
        setColor(defaultColorValue);
    }

    private int opacityToAlpha(float opacity)
    {
        // The cast truncates rather than rounds.
        return (int) (255f * opacity);
    }

    private int getHighlightColor(int color, int amount)
    {
        // Alpha is kept, and each RGB channel drops by the given amount but not below 0, so
        // 0x050A10 becomes 0x000208.
        return Color.argb(
                Math.min(255, Color.alpha(color)),
                Math.max(0, Math.min(255, Color.red(color) - amount)),
                Math.max(0, Math.min(255, Color.green(color) - amount)),
                Math.max(0, Math.min(255, Color.blue(color) - amount))
        );
    }

}
