/*
 * A View that paints a fixed 100 by 100 pixel square split along its diagonal, over a black
 * background. The lower-left triangle takes the given color, the upper-right one is white, and the
 * given message is written in black on top. Sizes and positions are absolute pixels, so the
 * drawing does not scale with the view's bounds. The only constructor takes the label and the fill
 * color, so the view is built from code.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

public class CouponButton extends View{

	private Paint mPaint;
	private int mColor;
	private String mMessage;
	
	public CouponButton(Context context,String message,int color) {
		super(context);
		
		mMessage=message;
		mColor=color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A new Paint is built on each draw. The color and style set below carry over from one
		// shape to the next within this call.
		mPaint=new Paint();
		mPaint.setColor(Color.BLACK);
		// drawPaint fills the whole canvas clip, which gives the black background.
		canvas.drawPaint(mPaint);
		
		
		mPaint.setStrokeWidth(2);
		mPaint.setColor(mColor);
		// FILL_AND_STROKE with a 2 px stroke also draws the outline, so the shapes extend 1 px
		// beyond their edges.
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setAntiAlias(true);
		
		Point 하좌=new Point(0,0);
		Point 좌우=new Point(0,100);
		Point 우상=new Point(100,100);
		
		Path path = new Path();
	    path.setFillType(Path.FillType.EVEN_ODD);
	    path.moveTo(하좌.x, 하좌.y);
	    path.lineTo(좌우.x, 좌우.y);
	    path.moveTo(좌우.x, 좌우.y);
	    path.lineTo(우상.x, 우상.y);
	    path.lineTo(우상.x, 우상.y);
	    path.lineTo(하좌.x, 하좌.y);
	    path.close();
	    
	    // Fills the triangle with corners (0,0), (0,100) and (100,100), which is the lower-left
	    // half of the square because y grows downward.
	    canvas.drawPath(path, mPaint);   
	    
	    mPaint.setColor(Color.WHITE);
	    Path path1 = new Path();
	    Point start=new Point(0,0);
		Point end=new Point(100,0);
		Point current=new Point(100,100);
		
		
	    path1.setFillType(Path.FillType.EVEN_ODD);
	    
	    path1.moveTo(start.x, start.y);
	    path1.moveTo(start.x, start.y);
	    path1.lineTo(end.x, end.y);
	    path1.moveTo(end.x, end.y);
	    path1.lineTo(current.x, current.y);
	    path1.lineTo(current.x, current.y);
	    path1.lineTo(start.x, start.y);
	    path1.close();
	    
	    // Fills the triangle (0,0), (100,0), (100,100), the upper-right half, in white.
	    canvas.drawPath(path1, mPaint);    
	    mPaint.setColor(Color.BLACK);
	    mPaint.setTextSize(30);
	   // x = 40 is the left edge of the text and y = 40 is its baseline, so the 30 px text rises
	   // above the baseline toward the top edge.
	   canvas.drawText(mMessage, 40, 40, mPaint);
	}	
}
