/*
 * Adds three custom drawable states to an ImageButton, so a state-list drawable can show the
 * current subtitle language: both, English or Korean. Each setter updates the flags and calls
 * refreshDrawableState, after which the framework calls onCreateDrawableState to merge the active
 * state attributes. Setting any flag to true clears the other two, so at most one is ever active.
 * Setting a flag to false leaves the others as they are, and setStateClear turns all three off.
 */
package com.garnodor.zendator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garnodor.zendator2.R;

public class SubtitleLanguageChangeButton extends ImageButton {

    public SubtitleLanguageChangeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SubtitleLanguageChangeButton(Context context) {
        // Chains to the two-argument constructor, which passes a defStyle of 0.
        this(context, null);
    }

    public SubtitleLanguageChangeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private boolean mStateBoth = false;
    private boolean mStateEnglish = false;
    private boolean mStateKorean = false;

    /**
     * These are single-element arrays because mergeDrawableStates takes an array of state
     * attributes.
     */
    private final int[] STATE_BOTH = {
            R.attr.state_BOTH
    };
    private final int[] STATE_ENGLISH = {
            R.attr.state_ENGLISH
    };
    private final int[] STATE_KOREAN = {
            R.attr.state_KOREAN
    };

    public int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots are reserved, one for each custom state that could be merged. The
        // setters keep at most one flag true, so only one slot is filled.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        if (mStateBoth) {
            mergeDrawableStates(drawableState, STATE_BOTH);
        }
        if (mStateEnglish) {
            mergeDrawableStates(drawableState, STATE_ENGLISH);
        }
        if (mStateKorean) {
            mergeDrawableStates(drawableState, STATE_KOREAN);
        }

        return drawableState;
    }

    public void setLanguageBoth(boolean stateBoth) {
        mStateBoth = stateBoth;

        // Turning on Both clears the other two flags, so the drawable never gets more than one
        // language state.
        if (mStateBoth) {
            mStateEnglish = false;
            mStateKorean = false;
        }

        refreshDrawableState();
    }

    public void setLanguageEnglish(boolean stateEnglish) {
        mStateEnglish = stateEnglish;

        if (mStateEnglish) {
            mStateBoth = false;
            mStateKorean = false;
        }
        refreshDrawableState();
    }

    public void setLanguageKorean(boolean stateKorean) {
        mStateKorean = stateKorean;

        if (mStateKorean) {
            mStateBoth = false;
            mStateEnglish = false;
        }

        refreshDrawableState();
    }

    /**
     * With all flags off, no custom state is merged and the drawable falls back to its default
     * item.
     */
    public void setStateClear() {
        mStateBoth = false;
        mStateEnglish = false;
        mStateKorean = false;

        refreshDrawableState();
    }
}
