/*
 * Draws a bright band that sweeps left to right across the text, over and over. Each size change
 * cancels any earlier animator and builds a view-sized PaintDrawable whose SRC_IN paint colors
 * only pixels the text already drew. It then starts an endless linear animator whose updates move
 * the gradient stops and invalidate the view. onDraw paints the drawable over the text, and attach
 * and detach restart or cancel that same animator.
 */
package com.zalvabex.anime_berserk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class ShinnyTextView_lockscreen extends AppCompatTextView{
    /**
     * Half the width of the bright band, as a fraction of the view width, so 0.2 gives a band
     * spanning 0.4 of the width.
     */
    private float shimmerWidth = 0.2f;

    private PaintDrawable shimmerDrawable;

    private float gradientOffset;

    private ValueAnimator shimmerAnimator;

    public ShinnyTextView_lockscreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Software layer so the SRC_IN blend drawn in onDraw combines with the text pixels on the
        // same canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public ShinnyTextView_lockscreen(Context context) {
        this(context, null);
    }

    public ShinnyTextView_lockscreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        if (!isInEditMode()) {
            if (shimmerAnimator != null) {
                shimmerAnimator.cancel();
            }

            shimmerDrawable = new PaintDrawable();
            shimmerDrawable.setBounds(0, 0, width, height);
            // All three stops start at 0 until the first animation update replaces this shader.
            shimmerDrawable.getPaint().setShader(createGradient(getWidth(), 0.0f, 0.0f, 0.0f));
            shimmerDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            shimmerAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // Sweep time grows with width at 5 ms per pixel, so a 300 px wide view takes 1500 ms
            // per pass.
            shimmerAnimator.setDuration(width * 5);
            shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            shimmerAnimator.setRepeatMode(ValueAnimator.RESTART);
            shimmerAnimator.setInterpolator(new LinearInterpolator());
            shimmerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float animatedFraction = valueAnimator.getAnimatedFraction();
                    // Maps fraction 0..1 to a band center from -0.2 to 1.2: at 0 it is -0.2, at
                    // 0.5 it is 0.5, at 1 it is 1.4 - 0.2 = 1.2, so the band enters and leaves
                    // fully off the edges.
                    gradientOffset =
                            animatedFraction * (1.0f +  shimmerWidth * 2) - shimmerWidth;

                    final float left = gradientOffset - shimmerWidth;
                    final float center = gradientOffset;
                    final float right = gradientOffset + shimmerWidth;

                    // A new shader is built on every frame because a LinearGradient's stops are
                    // fixed once it is made.
                    final Shader shader = createGradient(width, left, center, right);
                    shimmerDrawable.getPaint().setShader(shader);

                    // Triggers onDraw so the drawable is painted again with the moved stops.
                    invalidate();
                }
            });

            shimmerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again sweeps again; a new view starts in onSizeChanged.
        if (shimmerAnimator != null) {
            shimmerAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The infinite sweep would otherwise keep this view and its screen alive.
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode() && shimmerDrawable != null) {
            shimmerDrawable.draw(canvas);
        }
    }

    private Shader createGradient(final int width, final float left, final float center, final float right) {
        // Dim, half-transparent black at the band edges and a brighter, more opaque white at its
        // center.
        final int[] gradientColors = new int[]{Color.parseColor("#80000000"), Color.parseColor("#A6FFFFFF"), Color.parseColor("#80000000")};
        final float[] gradientPositions = new float[]{left, center, right};

        // Horizontal gradient from x 0 to the view width, tiled beyond it by REPEAT.
        return new LinearGradient(0.0f, 0.0f, width, 0.0f, gradientColors,
                gradientPositions, Shader.TileMode.REPEAT);
    }
}
