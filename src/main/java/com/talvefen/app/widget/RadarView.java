/*
 * Stacks identical circles centred in this layout and animates them as expanding, fading ripples
 * that start one after another. The attribute constructors build everything in init. init reads
 * colour, radii, timing and count, adds one child RippleView per ripple, and gives each three
 * infinitely repeating animators (scale X, scale Y, alpha) inside one AnimatorSet. start() shows
 * the ripples and runs the set, stop() ends it, and isAnimating keeps either call from running
 * twice in a row. Each RippleView draws its circle with its owner's paint and maxRadius.
 */
package com.talvefen.app.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.talvefen.app.R;

import java.util.ArrayList;

public class RadarView extends RelativeLayout {

	/**
	 * Read from the rb_strokeWidth attribute and forced to 0 in fill mode; otherwise it enlarges
	 * each ripple's box and is subtracted again when drawing.
	 */
	private float maxRadius;
	private int rippleColor;
	private float initialRadius;
	private int duration;
	private int rippleCount;
	private float scale;
	
	private boolean isAnimating = false;
	
	private int delay;
	
	private ArrayList<RippleView> ripples = new ArrayList<RippleView>();
	private RelativeLayout.LayoutParams layoutParams;
	private Paint ripplePaint;
	private AnimatorSet animatorSet;
	private ArrayList<Animator> animators;
	private int fillStyle;

	public RadarView(Context context) {
		super(context);
		// Made in code without attributes: no ripples, but start() and stop() still work.
		animatorSet = new AnimatorSet();
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@SuppressLint("ResourceType") private void init(Context context, AttributeSet attrs) {
		// In the layout editor init returns before anything is built, so no ripples or animator
		// set exist.
		if (this.isInEditMode()){
			return;
		}
			
		if (attrs == null) {
			throw new IllegalArgumentException(
					"Attributes should be provided to this view,");
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.RippleBackground);
		rippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color,
				getResources().getColor(R.color.rippelColor));
		
		maxRadius = typedArray.getDimension(R.styleable.RippleBackground_rb_strokeWidth,
				getResources().getDimension(R.dimen.rippleRadius));
		
		initialRadius = typedArray.getDimension(R.styleable.RippleBackground_rb_radius,
				getResources().getDimension(R.dimen.rippleInitialRadius));
		
		duration = typedArray.getInt(R.styleable.RippleBackground_rb_duration,
				3000);
		rippleCount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6);
		scale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale, 6.0f);
		fillStyle = typedArray.getInt(R.styleable.RippleBackground_rb_type, 0);
		
		
		typedArray.recycle();

		// Start delay between successive ripples; the defaults of 3000 ms and 6 ripples give 500
		// ms. rippleCount must not be 0 here.
		delay = duration / rippleCount;
		
		ripplePaint = new Paint();
		ripplePaint.setAntiAlias(true);

		if(fillStyle == 0){
			maxRadius = 0;
			ripplePaint.setStyle(Paint.Style.FILL);
		} else {
			ripplePaint.setStyle(Paint.Style.STROKE);
		}
		
		ripplePaint.setColor(rippleColor);
		
		// Each ripple gets a square box of twice (initialRadius + maxRadius), centred by
		// CENTER_IN_PARENT; all children share this one LayoutParams object.
		int width =  (int) ((initialRadius + maxRadius) * 2);
		int height = (int) ((initialRadius + maxRadius) * 2);
		
		layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		animatorSet = new AnimatorSet();
		// The set passes this duration to each child animator when it starts, so one cycle of
		// every ripple lasts duration ms.
		animatorSet.setDuration(duration);
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animators = new ArrayList<Animator>();
		
		for (int i = 0; i < rippleCount; i++) {
			RippleView rippleView = new RippleView(this, getContext());
			addView(rippleView, layoutParams);
			ripples.add(rippleView);
			
			final ObjectAnimator scaleXAnimotaor = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
			scaleXAnimotaor.setRepeatCount(ObjectAnimator.INFINITE);
			scaleXAnimotaor.setRepeatMode(ObjectAnimator.RESTART);
			// Ripple i waits i*delay before its first cycle. With INFINITE and RESTART, every
			// cycle then jumps back to scale 1 and full alpha with the same length, so the spacing
			// between ripples holds.
			scaleXAnimotaor.setStartDelay(i * delay);
			animators.add(scaleXAnimotaor);
			
			final ObjectAnimator scaleYAnimotaor = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
			scaleYAnimotaor.setRepeatCount(ObjectAnimator.INFINITE);
			scaleYAnimotaor.setRepeatMode(ObjectAnimator.RESTART);
			scaleYAnimotaor.setStartDelay(i * delay);
			animators.add(scaleYAnimotaor);
			
			final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0.0f);
			alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
			alphaAnimator.setStartDelay(i * delay);
			animators.add(alphaAnimator);
		}

		animatorSet.playTogether(animators);
	}

	public void stop() {
		if (isAnimating) {
			// Clearing the flag lets a later start() run the set again.
			animatorSet.end();
			isAnimating = false;
		}
	}

	public void start() {
		if (!isAnimating) {
			// Ripples are created invisible, so they must be shown before the set runs.
			for (RippleView rippleView : ripples) {
				rippleView.setVisibility(VISIBLE);
			}

			animatorSet.start();
			isAnimating = true;
		}
	}
	
	public boolean getIsStartAnimation() {
		return isAnimating;
	}
	
	private class RippleView extends View{
		/**
		 * Holds the enclosing view so onDraw can read its maxRadius and ripplePaint.
		 */
		RadarView owner;
		public RippleView(RadarView owner, Context context) {
			super(context);
			this.owner = owner;
			this.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Halves the smaller side with integer division, then insets by maxRadius, leaving
			// initialRadius. Example: initialRadius 64 px and maxRadius 10 give a 148 px box, half
			// 74, circle radius 64.
			float radius = (Math.min(getWidth(),  getHeight()) / 2);
			canvas.drawCircle(radius, radius, radius - this.owner.maxRadius, this.owner.ripplePaint);
		}
		
	}
}
