/*
 * Fills a colored shape: a rectangle over the top of the view, with a downward bulging curve along
 * its bottom edge. Sizes captured in onMeasure drive the shape drawn in onDraw, and the arc depth
 * and color come from XML attributes.
 */
package com.talvefen.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.talvefen.app.R;

/**
 * 自定义曲线View
 */

public class ArcView extends View {

    private Paint paint;
    /**
     * Only updated by onMeasure when the spec mode is EXACTLY; otherwise they keep their previous
     * values, starting at 0.
     */
    private int width,height;

    private int arcColor;
    private int arcHeight;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        // Attributes are read by position in the styleable array: index 0 is the arc depth,
        // defaulting to 0, which gives a plain rectangle.
        arcHeight = typedArray.getDimensionPixelSize(0,0);
        arcColor = typedArray.getColor(1, getResources().getColor(2131034228));
        typedArray.recycle();

        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(arcColor);

        // The rectangle stops arcHeight above the bottom, leaving that strip for the curve.
        Rect r = new Rect(0,0,width,height-arcHeight);
        canvas.drawRect(r,paint);

        Path path = new Path();
        path.moveTo(0,height-arcHeight);
        // A quadratic curve only reaches halfway toward its control point, so with height 200 and
        // arcHeight 40 the ends sit at y=160 and the lowest point is y=180; the FILL style closes
        // the path back to the start.
        path.quadTo(width/2,height,width,height-arcHeight);
        canvas.drawPath(path,paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if(widthSpecMode == MeasureSpec.EXACTLY){
            width = widthSpecSize;
        }

        if(heightSpecMode == MeasureSpec.EXACTLY)
        {
            height = heightSpecSize;
        }

        // Overrides whatever size super computed; a wrap_content dimension keeps the last EXACTLY
        // value, or 0.
        setMeasuredDimension(width, height);
    }
}
