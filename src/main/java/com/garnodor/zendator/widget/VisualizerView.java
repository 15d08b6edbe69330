/*
 * Draws audio waveform bytes as a connected line across the view, either the latest capture while
 * recording or the whole recording afterwards. The call order is startVisualizing, which clears
 * stored data and shows a flat centre line, then updateVisualizer per capture, which draws it and
 * appends it to a running list, then endVisualizing, which copies every appended byte into one
 * array and redraws. Long data is down-sampled to at most MAX_VISUALIZER_POINT points.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View{

	private static final String TAG = VisualizerView.class.getSimpleName();
	
	private byte[] mBytes;
	private float[] mPoints;
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();
	private int mSignColor = 0;
	/**
	 * Every byte passed to updateVisualizer since the last startVisualizing, boxed one at a time.
	 */
	private List<Byte> mTotalData = new ArrayList<Byte>();
	private Canvas mCanvas = null;
	private final int MAX_VISUALIZER_POINT = 25600;
	
	public VisualizerView(Context context) {
		this(context, null, 0);
	}
	
	public VisualizerView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public VisualizerView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		if(attrs != null){
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
			if(a != null){
				mSignColor = a.getColor(R.styleable.VisualizerView_signColor, Color.rgb(0, 128, 255));
				a.recycle();
			}
		}
		
		init();
	}
	
	private void init(){
		mBytes = null;
		
		mForePaint.setStrokeWidth(2f);
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(mSignColor);
	}
	
	public void updateVisualizer(byte[] bytes){
		mBytes = bytes;
		for(byte b : bytes)
			mTotalData.add(Byte.valueOf(b));
		invalidate();
	}
	
	public void startVisualizing(){
		mTotalData.clear();
		if(mCanvas != null){
			Log.w(TAG, "clear canvas on start");
		}
		mBytes = null;
		mPoints = null;
		invalidate();
	}
	
	public void endVisualizing(){
		// With nothing collected the current drawing is left as it is.
		if(mTotalData.size() > 0){
			mBytes = new byte[mTotalData.size()];
			for(int i = 0; i < mBytes.length; i++){
				mBytes[i] = mTotalData.get(i);
			}
			// Dropping mPoints makes the next draw allocate a point array sized for the combined
			// data.
			mPoints = null;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mCanvas == null){
			mCanvas = canvas;
		}
		
		mRect.set(0, 0, getWidth(), getHeight());
		
		// No data yet, so draw a single horizontal line at mid-height.
		if(mBytes == null){
			canvas.drawLines(new float[]{0, mRect.height() / 2, mRect.width(), mRect.height() / 2}, mForePaint);
			return;
		}
		
		int nVisualizerPointCount = Math.min(mBytes.length, MAX_VISUALIZER_POINT);
		
		// Stepping limits the drawn samples to MAX_VISUALIZER_POINT: 51200 bytes give a step of 2,
		// while 30000 bytes give int(1.17) = 1, so only the first 25600 bytes are drawn.
		int nStep = (int)(mBytes.length / (float)MAX_VISUALIZER_POINT);
		if(nStep <= 1) nStep = 1;
		
		if(mPoints == null || mPoints.length < mBytes.length * 4){
			mPoints = new float[nVisualizerPointCount * 4];
		}
		
		// drawLines takes four floats per segment; segment n runs from sample n to sample n+1, so
		// consecutive segments join into one trace, with x spread evenly over the width.
		for(int nPoint = 0; nPoint < nVisualizerPointCount - 1; nPoint++){
			mPoints[nPoint * 4] = mRect.width() * nPoint / (nVisualizerPointCount - 1);
			// Adding 128 and casting back to byte flips the top bit: stored 0 becomes -128, giving
			// y = h/2 - h/2 = 0 at the top; stored -128 becomes 0 at the centre; stored -1 becomes
			// 127, just above the bottom. The arithmetic is integer, so y lands on whole pixels.
			mPoints[nPoint * 4 + 1] = mRect.height() / 2 + ((byte)(mBytes[nPoint * nStep] + 128)) * (mRect.height() / 2) / 128;
			mPoints[nPoint * 4 + 2] = mRect.width() * (nPoint + 1) / (nVisualizerPointCount - 1);
			mPoints[nPoint * 4 + 3] = mRect.height() / 2 + ((byte)(mBytes[nPoint * nStep + 1] + 128)) * (mRect.height() / 2) / 128;
		}
		
		canvas.drawLines(mPoints, mForePaint);
	}

}
