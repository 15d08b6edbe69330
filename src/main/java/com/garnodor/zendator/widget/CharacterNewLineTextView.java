/*
 * Rewraps the text by inserting explicit line breaks wherever the next character would no longer
 * fit the content width, so lines can break between any two characters instead of at word
 * boundaries. Layout changes, size changes and text edits all call applyNewLineCharacter with the
 * width between the paddings. The wrapped text is written back with setText, which fires
 * onTextChanged again, and the equals check stops the rewrite once the text already matches its
 * wrapped form.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 문자 단위로 개행 처리를 하는 텍스트 뷰
 * 
 */
public class CharacterNewLineTextView extends TextView {

    private Paint mPaint;
    private int mAvailableWidth = 0;
    private List<String> mCutStr = new ArrayList<String>();

    public CharacterNewLineTextView(Context context) {
        super(context);
    }

    public CharacterNewLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // It rewraps only when the bounds actually changed, so the text is not rebuilt on every
        // layout pass.
        if (changed) {
            applyNewLineCharacter(right - left - getPaddingLeft() - getPaddingRight());
        }
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Only re-wraps when some text was actually replaced or inserted.
        if (lengthBefore != 0 || lengthAfter != 0) {
            applyNewLineCharacter(getWidth() - getPaddingLeft() - getPaddingRight());
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if ((w != oldw) || (h != oldh)) {
            applyNewLineCharacter(w - getPaddingLeft() - getPaddingRight());
        }
    }

    private void applyNewLineCharacter(int availWidth) {
        // Before the first layout getWidth() is 0, so text set early stays unwrapped until a
        // layout or size change supplies a width.
        if (availWidth <= 0) return;    // availWidth must be positive
        
        StringBuilder sb = new StringBuilder();
        Paint paint = getPaint();
        String text = getText().toString();
        int limit = 0;
        int startIndex = 0;
        int endIndex = -1;
        
        while (startIndex < text.length()) {
            // Each pass handles one source line, running from startIndex up to the next '\n' or
            // the end of the text.
            endIndex = text.indexOf("\n", startIndex);
            if (endIndex < 0) {
                endIndex = text.length();
            }
            
            // An empty source line, such as one between two consecutive newlines, is kept as a
            // single newline.
            if (startIndex == endIndex) {
                sb.append("\n");
                startIndex++;
                continue;
            }
            
            String subStr = text.substring(startIndex, endIndex);
            
            limit = 0;
            while (limit < subStr.length()) {
                // breakText returns how many characters starting at limit fit in availWidth. If
                // four characters fit, "abcdefghij" becomes "abcd\nefgh\nij\n", with every chunk
                // followed by a newline, the last chunk included.
                int num = paint.breakText(subStr, limit, subStr.length(), true, availWidth, null);
                if (num <= 0) {
                    // always advance at least one character per line
                    num = 1;
                }
                sb.append(subStr.substring(limit, limit + num) + "\n");
                limit = limit + num; 
            }
            
            startIndex = endIndex + 1;
        }

        String wrapped = sb.toString();
        // Skipping setText when nothing changed keeps the onTextChanged callback from rewrapping
        // again and again.
        if (!wrapped.equals(text)) {
            setText(wrapped);
        }
    }
}
