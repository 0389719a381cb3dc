/*
 * Draws a step-count gauge: a thin outer ring, a thick track ring and a gradient arc that opens at
 * the bottom, plus a knob bitmap at the end of the arc. setCurrentCount turns a count into an
 * angle and passes it to animateSweep. The animator's update listener writes currentAngle and
 * indicatorPoint, then calls invalidate so onDraw repaints from those shared fields. onSizeChanged
 * stores the centre that both the animator and onDraw rely on. All geometry is taken from the
 * view's width.
 */
package com.talvefen.app.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.talvefen.app.R;

/**
 * 自定义圆弧进度条
 */
public class StepArcView extends View {

    // 画笔宽度
    private float borderWidth = 15;
    /**
     * Stroke width of the thin outer background ring, which is also its inset from the view edge.
     */
    private float borderWidthw = 3;
    /**
     * Extra inset of the track ring beyond borderWidth; it is also subtracted when the knob radius
     * is computed.
     */
    private float marginWidth = 10;
    // 开始角度，顺时钟
    private float startAngle = 135;
    // 扫过角度，顺时钟
    private float sweepAngle = 270;

    /**
     * Degrees of the gradient arc, from 0 to sweepAngle; the knob is placed at startAngle plus
     * this value.
     */
    private float currentAngle = 0;

    private float center, radius;

    /**
     * Every animation uses this duration, and it stays 0 here, so the arc jumps straight to its
     * end value.
     */
    private int animationDuration = 0;

    private Bitmap knobBitmap;
    private PointF indicatorPoint;

    public StepArcView(Context context) {
        super(context);
        init();
    }

    public StepArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * No redraw is requested here, so a new value shows only on the next draw; init replaces the
     * default with 12dp.
     */
    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public float getMarginWidth() {
        return marginWidth;
    }

    public void setMarginWidth(float marginWidth) {
        this.marginWidth = marginWidth;
    }
    public float getBorderWidthw() {
        return borderWidthw;
    }

    public void setBorderWidthw(float borderWidthw) {
        this.borderWidthw = borderWidthw;
    }
    /**
     * 绘制Arc
     *
     * @param canvas   Canvas
     * @param oval     RectF
     */
    private void drawBackgroundArc(Canvas canvas, RectF oval) {

        final Paint paint=new Paint();
        paint.setColor(getResources().getColor(R.color.border_color));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWidthw);

        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }
   /**
     * 绘制Arc
     *
     * @param canvas   Canvas
     * @param oval     RectF
     */
    private void drawTrackArc(Canvas canvas, RectF oval) {

        final Paint paint=new Paint();
        paint.setColor(getResources().getColor(R.color.step_track));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWidth);

        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }

    private void drawGradientArc(Canvas canvas, RectF oval) {

        final Paint paint=new Paint();
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(borderWidth);

        // A SweepGradient starts at 3 o'clock whatever startAngle is, and null positions space the
        // colours evenly; repeating colorAccent at the end keeps the 0° seam continuous.
        SweepGradient gradient = new SweepGradient(center,center,
                new int[]{getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.step_circle),getResources().getColor(R.color.colorAccent)},null);
        paint.setShader(gradient);
        canvas.drawArc(oval, startAngle, currentAngle, false, paint);
    }

    private void drawKnob(Canvas canvas) {
        Matrix matrix = new Matrix();

        // rotate the knob
        matrix.preRotate(startAngle + currentAngle + 90,
                indicatorPoint.x, indicatorPoint.x);

        Bitmap rotateKnob = Bitmap.createBitmap(knobBitmap, 0, 0,
                knobBitmap.getWidth(), knobBitmap.getHeight(), matrix, true);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Rotation makes the bitmap's bounds larger, so subtracting half of the rotated size
        // centres it on indicatorPoint.
        canvas.drawBitmap(rotateKnob, indicatorPoint.x - rotateKnob.getWidth() / 2,
                indicatorPoint.y - rotateKnob.getHeight() / 2, paint);
    }

    private void init() {

        indicatorPoint = new PointF();

        knobBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.step_knob);

        setBorderWidth(dpToPx(12));
        setBorderWidthw(1);
        setMarginWidth(3);
    }

    private int dpToPx(float dp) {
        float px = dp * getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero, e.g. 12dp at density 2.0 gives 24 + 0.5 = 24.5, which
        // truncates to 24.
        return (int) (px >= 0 ? (px + 0.5f) : (px - 0.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the width is used, so both ovals are squares whose side is the view's width,
        // anchored at the top-left.
        center = getWidth() / 2;
        RectF backgroundOval = new RectF(borderWidthw, borderWidthw, center * 2 - borderWidthw, center * 2 - borderWidthw);
        // The track sits inside the outer ring by borderWidth + marginWidth on every side.
        RectF trackOval = new RectF(borderWidth + marginWidth, borderWidth + marginWidth, center * 2 - borderWidth - marginWidth, center * 2 - borderWidth - marginWidth);

        // draw the background circle and arc
        drawBackgroundArc(canvas,backgroundOval);
        // Later draws paint over earlier ones, so the gradient arc covers the grey track from
        // startAngle for currentAngle degrees.
        drawTrackArc(canvas,trackOval);
        drawGradientArc(canvas,trackOval);

        // Drawn last so the knob lies on top of the arcs.
        drawKnob(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        center = w / 2;
        // A knob placed before the size was known is placed again around the new centre.
        animateSweep(currentAngle, currentAngle, 0);
    }

    /**
     * 设置计步的当前次数
     * */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public void setCurrentCount(int totalCount, int currentCount) {
        setTextSize(currentCount);

        // Clamping caps the arc at the full 270° sweep.
        if (currentCount > totalCount) {
            currentCount = totalCount;
        }
        // For example, 2500 of 10000 gives 0.25 × 270 = 67.5°, so the arc runs from 135° to
        // 202.5°. If totalCount is 0, this float division yields NaN instead of throwing.
        currentAngle = ((float) currentCount) / totalCount * sweepAngle;//比值*总角度所得的角度，即代表扫过的角度;
        // Each call restarts from 0, so the arc grows from its start rather than from the previous
        // value.
        animateSweep(0, currentAngle, animationDuration);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void animateSweep(final float from, final float to, final int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setTarget(currentAngle);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (float) animation.getAnimatedValue();
                // For example, width 400, borderWidth 24, margin 3, outer stroke 1 and a 20px knob
                // give 200 − 3 − 1 − 24 − 20 = 152.
                radius = center - marginWidth - borderWidthw - borderWidth - knobBitmap.getWidth();
                // Canvas y points down, so at 135° with radius 152 the knob lands at about (92.5,
                // 307.5), bottom-left of the centre.
                indicatorPoint.x = (float) (center + radius
                        * Math.cos((startAngle + currentAngle) * Math.PI / 180));
                indicatorPoint.y = (float) (center + radius
                        * Math.sin((startAngle + currentAngle) * Math.PI / 180));
                invalidate();
            }
        });
        animator.start();
    }

    //按数字位数换算字号(像素)，换算结果未被使用
    public void setTextSize(int stepCount) {
        // Counts characters, so a minus sign is counted as a digit; the four bands cover every
        // length.
        int length = String.valueOf(stepCount).length();
        if (length <= 4) {
            dpToPx(32);
        } else if (length > 4 && length <= 6) {
            dpToPx(28);
        } else if (length > 6 && length <= 8) {
            dpToPx(25);
        } else if(length > 8){
            dpToPx(20);
        }
    }

}
