/*
 * Draws a round gauge as a custom view. It shows a 240-degree fan of short gray ticks, longer
 * labelled ticks every 25 steps, a coloured progress sweep laid over the short ticks, and the
 * current value with a percent sign near the centre. The three-argument constructor reads colours
 * and the value text size from styled attributes, then builds every Paint through initPaints, so
 * those fields must be set before that call. onMeasure fixes the size and the radius that all
 * rotations pivot on. setProgress stores the value and calls invalidate so onDraw repaints.
 */
package com.talvefen.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talvefen.app.R;

import app.util.AppUtils;

/**
 * A progress of -1 means no sweep is drawn. maxProgress sets how many tick steps are drawn, each
 * 2.4 degrees apart, so the default 100 gives 101 ticks over 240 degrees.
 */
public class MeterArcView extends View {

    // 仪表盘宽度
    private float viewWidth;
    // 仪表盘高度
    private float viewHeight;


    /**
     * Set from the constructor argument and again from getContext() in initPaints; every
     * dp-to-pixel conversion here goes through it.
     */
    private Context context;
    // 绘笔
    private Paint arcPaint;
    // 文字画笔
    private Paint textPaint;
    // 小刻度画笔
    private Paint tickPaint;

    // 进度画笔
    private Paint progressPaint;

    // 数值画笔
    private Paint valuePaint;

    // 半径
    private float radius;

    // 总进度
    private int maxProgress = 100;

    // 当前进度
    private int progress = -1;

    //所在进度的值
    private int displayValue  =  0;

    // 圆弧颜色
    private int arcColor;
    // 刻度文字颜色
    private int textColor;
    // 小刻度颜色
    private int tickColor;
    // 数值大小
    private float valueTextSize;
    // 数值颜色
    private int valueColor;

    /**
     * Passes null attributes, so every colour and the value size take the defaults given in the
     * three-argument constructor.
     */
    public MeterArcView(Context context) {
        this(context,null);
    }

    /**
     * 绘制刻度值
     *
     * @param canvas
     */
    private void drawScaleTicks(Canvas canvas) {
        // Saves the canvas so the rotations below, which add up across the loop, are all undone by
        // the final restore.
        canvas.save();
        // 仪表盘刻度旋转规则
        canvas.rotate(-30,radius ,radius);
        // 刻度文字的旋转角度
        int rotateDegree=30;
        // Each step draws one tick and then turns the canvas 2.4 degrees about (radius, radius);
        // starting from -30, the default 101 steps span -30 to 210 degrees.
        for(int i=0;i<=maxProgress;i++){
            arcPaint.setColor(Color.LTGRAY);
            //是否画大刻度
            int stopX = AppUtils.dpToPx(context,27);
            // Every 25th step gets a longer tick (25dp to 31dp instead of 25dp to 27dp) and a
            // number label.
            if (i%25==0){
                stopX=AppUtils.dpToPx(context,31);
                // 刻度值
                String displayText = String.valueOf(i);
                // 文字数值
                Rect rect = new Rect();
                textPaint.getTextBounds(displayText, 0, displayText.length(), rect);
                int tw = rect.right - rect.left;
                int th = rect.bottom - rect.top;
                canvas.save();

                // Moves the origin inward past the tick start by the text width plus 6dp, on the
                // horizontal through the centre, so the label sits inside the tick ring.
                canvas.translate(AppUtils.dpToPx(context,25) + tw + AppUtils.dpToPx(context,6),radius);
                if (i==0){
                    // Cancels the rotation built up so far so the label stays upright. At i=0 the
                    // canvas is at -30 and the label turns +30; at i=25 the canvas is at -30+60=30
                    // and rotateDegree has become -30. Each later label turns 60 degrees less,
                    // matching 25 steps of 2.4 degrees.
                    canvas.rotate(rotateDegree);
                }else {
                    canvas.rotate(rotateDegree);
                }
                rotateDegree=rotateDegree-60;
                // 写字
                canvas.drawText(displayText, -tw / 2, th / 2, textPaint);

                // Undoes only the label's translation and rotation; the tick rotation saved by the
                // outer save stays in effect.
                canvas.restore();
            }
            // startX 刻度线x轴开始坐标 stopX 刻度线x轴结束坐标
            canvas.drawLine(AppUtils.dpToPx(context,25), radius, stopX, radius, arcPaint);
            // 12/5f is 2.4 degrees, the same step drawProgress uses, so labels, gray ticks and
            // progress ticks line up.
            canvas.rotate(12/5f, radius, radius);
        }
        // 恢复
        canvas.restore();
    }

    /**
     * 绘制小刻度
     *
     * @param canvas
     */
    private void drawMinorTicks(Canvas canvas) {
        // Uses the same -30 start and 2.4-degree step as drawScaleTicks, but draws at the outer
        // edge (x from 0 to 20dp), the band that drawProgress later paints over.
        canvas.save();
        // 仪表盘刻度旋转规则
        canvas.rotate(-30,radius ,radius);
        // 画小刻度
        for(int i=0;i<=maxProgress;i++){
            // The colour is set to light gray on every step, so the tickColor given to this paint
            // in initPaints is replaced before anything is drawn.
            tickPaint.setColor(Color.LTGRAY);
            // startX 刻度线x轴开始坐标 stopX 刻度线x轴结束坐标
            canvas.drawLine(0, radius, AppUtils.dpToPx(context,20), radius, tickPaint);
            canvas.rotate(12/5f, radius, radius);
        }
        // 恢复
        canvas.restore();
    }

    /**
     * 绘制进度
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // Draws one tick per step from 0 to progress, in the same band and at the same angles as
        // drawMinorTicks; onDraw calls this last, so these coloured ticks cover the gray ones.
        canvas.save();
        // 仪表盘刻度旋转规则
        canvas.rotate(-30,radius ,radius);
        // 画进度
        for(int i=0;i<=progress;i++){
            // The gradient length is the current progress, so the sweep runs from green at its
            // first tick towards red near its last. The final tick uses progress+1 as the length.
            // The i!=0 check keeps progress 0 at getProgressColor(0,0), which is green. Example:
            // with progress 1, i=0 is green (max 1 gives half 0), and i=1 is red (max 2 gives
            // half_color 510 and g=255-510/2=0).
            if(progress==i && i!=0){
                progressPaint.setColor(getProgressColor(i,progress+1));
            }else {
                progressPaint.setColor(getProgressColor(i,progress));
            }
            // startX 刻度线x轴开始坐标 stopX 刻度线x轴结束坐标
            canvas.drawLine(0, radius, AppUtils.dpToPx(context,20), radius, progressPaint);
            canvas.rotate(2.4f, radius, radius);
        }
        // 恢复
        canvas.restore();
    }


    /**
     * 绘制数值
     *
     * @param canvas
     */
    private void drawValueText(Canvas canvas) {
        canvas.save();
        // 展示进度
        String displayText = String.valueOf(displayValue);
        // 文字数值
        Rect rect = new Rect();
        // Measures the value so it can be centred: x is the centre minus half its width minus 5dp,
        // and the baseline is th plus 10dp below the vertical centre.
        valuePaint.getTextBounds(displayText, 0, displayText.length(), rect);
        float tw = rect.right - rect.left;
        float th = rect.bottom - rect.top;
        // 写字
        canvas.drawText(displayText, viewWidth / 2 - tw / 2 - AppUtils.dpToPx(context,5),
                viewHeight / 2 + th + AppUtils.dpToPx(context,10), valuePaint);
        // 绘制 单位
        Paint mTextPaint=new Paint();
        mTextPaint.setAntiAlias(true);//消除锯齿
        mTextPaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        mTextPaint.setTextSize(AppUtils.dpToPx(context,14));
        mTextPaint.setColor(valueColor);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);//拐点圆
        mTextPaint.setStyle(Paint.Style.FILL);
        // Draws the 14dp percent sign with a Paint built on every draw. It starts where the value
        // text ends (centre plus half the width minus 5dp) on the same baseline.
        canvas.drawText(" %",
                viewWidth / 2  + tw/2-AppUtils.dpToPx(context,5),
                viewHeight / 2 + th + AppUtils.dpToPx(context,10), mTextPaint);
        canvas.restore();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        // Called from the constructor after the colours and valueTextSize are read. The paints
        // take copies of those ints, so changing the fields later alters nothing drawn until the
        // paints are rebuilt.
        context = getContext();
        // 圆弧画笔
        arcPaint = new Paint();
        // 抗锯齿
        arcPaint.setAntiAlias(true);
        // 线宽
        arcPaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        // 颜色
        arcPaint.setColor(this.arcColor);
        // 圆头
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // 实心
        arcPaint.setStyle(Paint.Style.FILL);

        // 文字画笔
        textPaint = new Paint();
        // 抗锯齿
        textPaint.setAntiAlias(true);
        // 线宽
        textPaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        // 颜色
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(AppUtils.dpToPx(context,12));
        // 实心
        textPaint.setStyle(Paint.Style.FILL);

        // 数值画笔
        valuePaint = new Paint();
        // 抗锯齿
        valuePaint.setAntiAlias(true);
        // 线宽
        valuePaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        // 字号与颜色
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(this.valueColor);
        valuePaint.setStrokeJoin(Paint.Join.ROUND);//拐点圆
        // 实心
        valuePaint.setStyle(Paint.Style.FILL);

        //小刻度
        tickPaint = new Paint();
        // 抗锯齿
        tickPaint.setAntiAlias(true);
        // 线宽
        tickPaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        // 颜色
        tickPaint.setColor(this.tickColor);
        // 空心
        tickPaint.setStyle(Paint.Style.STROKE);

        //进度
        progressPaint = new Paint();
        // 抗锯齿
        progressPaint.setAntiAlias(true);
        // 线宽
        progressPaint.setStrokeWidth(AppUtils.dpToPx(context,2));
        // 空心
        progressPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 获取进度颜色
     * 前三分之一由绿变黄，之后由黄变红
     */
    public static  int getProgressColor(float progress , int max){

        // Green stays 255 while red rises over the first third, then red stays 255 while green
        // falls; blue is always 0. Example with max 60: half is 40, half_color is 510/40=12 after
        // integer division, and one_third is 20. Progress 10 gives r=120, g=255. Progress 30 gives
        // g=255-120/2=195. Progress 60 gives g=255-480/2=15.
        int r, g, b = 0;

        // A max of 0 returns green before any division.
        if(max == 0){
            return Color.GREEN;
        }

        int half = max * 2 / 3;

        // 避免除零
        if(half == 0){
            return Color.GREEN;
        }

        // 255*2/half is integer division, so half_color is truncated before it becomes a float.
        float half_color = 255 * 2 / half;

        float one_third = max * 1 / 3;

        // 绿变黄
        if(progress < one_third){
            g = 255;
            r = (int) (half_color * progress);
            // 黄变红
        }else if(progress >= one_third && progress <= half) {
            r = 255;
            // The int cast binds before /2, so the product is truncated and then halved with
            // integer division.
            g = 255 - (int)((progress - one_third) * half_color) / 2;
        }else{
            r = 255;
            g = 255 - (int)((progress - one_third) * half_color) / 2;
        }

        return Color.rgb(r, g, b);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: gray ticks first, then labelled ticks and the value, and the progress
        // last so it covers the gray ticks in the same band. A progress of -1 or lower skips it.
        drawMinorTicks(canvas);
        // 绘制刻度值
        drawScaleTicks(canvas);
        drawValueText(canvas);
        if(progress > -1){
            // 绘制进度
            drawProgress(canvas);
        }
    }

    public MeterArcView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeterArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Each default passed to getColor or getDimension applies when the layout leaves that
        // attribute out. The array is recycled before initPaints, which only reads the copied
        // fields.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircleMeter);

        // 获取自定义属性和默认值
        arcColor = mTypedArray.getColor(R.styleable.CircleMeter_cm3_arcColor, Color.BLUE);
        textColor = mTypedArray.getColor(R.styleable.CircleMeter_cm4_textColor, Color.LTGRAY);
        tickColor = mTypedArray.getColor(R.styleable.CircleMeter_cm2_tickColor, Color.BLUE);
        valueTextSize = mTypedArray.getDimension(R.styleable.CircleMeter_cm1_valueSize, getResources().getDimension(R.dimen.value_text_size));
        valueColor = mTypedArray.getColor(R.styleable.CircleMeter_cm0_valueColor, Color.BLACK);

        mTypedArray.recycle();
        initPaints();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 获取宽-测量规则的模式
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // 获取高-测量规则的模式
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 当布局参数指定具体数值时 如 100dp width精确值模式 其中100对应的值为widthSize
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        } else {
            // 默认宽度
            viewWidth = AppUtils.dpToPx(context,120);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        } else {
            // 默认高度
            viewHeight = AppUtils.dpToPx(context,120);
        }


        // The radius comes from the width alone. Every rotation pivots on (radius, radius), so the
        // dial is centred only in a square view, while the height only moves the value text.
        radius =  viewWidth / 2f;
        // 设置测量尺寸到框架中
        setMeasuredDimension((int)viewWidth, (int)viewHeight);
    }

    /**
     * 设置进度
     * @param progress 大于100按照100计
     */
    public void setProgress(int progress) {
        // Values above 100 become 100, but negatives pass through. -1 hides the sweep and shows 0.
        // Any other negative also hides the sweep but is shown as that number.
        if(progress>100){
            progress        = 100;
        }
        this.progress = progress;
        this.displayValue  = this.progress;
        if(this.progress==-1){
            this.displayValue  = 0;
        }
        invalidate();
    }

}
