/*
 * Stores subtitle display choices as three small int indexes (font size, English color, Korean
 * color) in one private SharedPreferences file. The static getters let other code read a saved
 * index or turn it into a value, using the fontSizes table for size and the color array from
 * getFontColors for both colors. onCreateView fills three RadioButton arrays whose positions match
 * those indexes. It checks the button at each saved index and installs click listeners that write
 * the tapped button's index back. Readers and writers share the same file name and keys, so a
 * choice saved here is what the static getters return next.
 */
package com.garnodor.zendator.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garnodor.zendator2.R;

public class SubtitleConfigFragment extends Fragment {

    /**
     * Name passed to getSharedPreferences by every getter and setter here; all of them must use
     * the same name.
     */
    private static final String PREFERENCES_NAME = "settings.xml";
    private static String PREF_SUBTITLE_FONT_SIZE_IDX = "PREF_SUBTITLE_FONT_SIZE";
    private static String PREF_SUBTITLE_ENGLISH_COLOR_IDX = "PREF_SUBTITLE_ENGLISH_COLOR";
    private static String PREF_SUBTITLE_KOREAN_COLOR_IDX = "PREF_SUBTITLE_KOREAN_COLOR";

    /**
     * Defaults are indexes, not values: font 1 is 10 in fontSizes, English 1 is the purple entry
     * and Korean 2 the white entry of getFontColors.
     */
    public static final short DEFAULT_IDX_FONT_SIZE = 1;
    public static final short DEFAULT_IDX_ENGLISH_COLOR = 1;
    public static final short DEFAULT_IDX_KOREAN_COLOR = 2;


    private RadioGroup mFontSizeGroup;
    private RadioButton[] mFontSizes = new RadioButton[3];
    /**
     * Sizes in points, in the same order and with the same numbers as the three font buttons.
     */
    private static final short[] fontSizes = {8, 10, 12};

    private RadioGroup mEnglishColorGroup;
    /**
     * Order matches getFontColors: yellow, purple, white, black.
     */
    private RadioButton[] mEnglishColors = new RadioButton[4];

	private RadioGroup mKoreanColorGroup;
	private RadioButton[] mKoreanColors = new RadioButton[4];

	/**
	 * A null context returns the default without reading preferences; a missing key also yields
	 * the default, and the stored int is narrowed to short.
	 */
	public static short getFontSizeIdx(Context context) {
		if (context == null) {
			return DEFAULT_IDX_FONT_SIZE;
		}
		SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return (short) settingsPreference.getInt(PREF_SUBTITLE_FONT_SIZE_IDX, DEFAULT_IDX_FONT_SIZE);
	}

	public static short getEnglishColorIdx(Context context) {
		if (context == null) {
			return DEFAULT_IDX_ENGLISH_COLOR;
		}
		SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return (short) settingsPreference.getInt(PREF_SUBTITLE_ENGLISH_COLOR_IDX, DEFAULT_IDX_ENGLISH_COLOR);
	}

    public static short getKoreanColorIdx(Context context) {
        if (context == null) {
            return DEFAULT_IDX_KOREAN_COLOR;
        }
        SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return (short) settingsPreference.getInt(PREF_SUBTITLE_KOREAN_COLOR_IDX, DEFAULT_IDX_KOREAN_COLOR);
    }

    public static short getFontSize(Context context){
        // The stored index must be 0 to 2, or the lookup throws ArrayIndexOutOfBoundsException.
        return fontSizes[getFontSizeIdx(context)];
    }

    public static int getEnglishColor(Context context){
        // The color array is rebuilt on every call; with a null context the index is the default
        // and every array entry is 0, so the result is 0.
        return getFontColors(context)[getEnglishColorIdx(context)];
    }

    public static int getKoreanColor(Context context){
        return getFontColors(context)[getKoreanColorIdx(context)];
    }

	public static int[] getFontColors(Context context){
		// Entries stay 0 when the context or its resources are null.
		int[] kColors = new int[4];
		if (context == null) {
			return kColors;
		}
		if (context.getResources() != null) {
			kColors[0] = context.getResources().getColor(R.color.subtitle_color_yellow);
			kColors[1] = context.getResources().getColor(R.color.subtitle_color_purple);
			kColors[2] = context.getResources().getColor(R.color.subtitle_color_white);
			kColors[3] = context.getResources().getColor(R.color.subtitle_color_black);
		}

		return kColors;
	}

    private void setFontSizeIdx(Context context, short newFontSize) {
        //Save FontSize setting
        SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the getters see the new index straight away.
        SharedPreferences.Editor settingsPreferenceEditor = settingsPreference.edit();
        settingsPreferenceEditor.putInt(PREF_SUBTITLE_FONT_SIZE_IDX, newFontSize);
        settingsPreferenceEditor.apply();
    }

    private void setEnglishColorIdx(Context context, short newEColor) {
        //Save Color setting
        SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsPreferenceEditor = settingsPreference.edit();
        settingsPreferenceEditor.putInt(PREF_SUBTITLE_ENGLISH_COLOR_IDX, newEColor);
        settingsPreferenceEditor.apply();
    }

    private void setKoreanColorIdx(Context context, short newKColor) {
        //Save Color setting
        SharedPreferences settingsPreference = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsPreferenceEditor = settingsPreference.edit();
        settingsPreferenceEditor.putInt(PREF_SUBTITLE_KOREAN_COLOR_IDX, newKColor);
        settingsPreferenceEditor.apply();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(final LayoutInflater inflater,
               ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_subtitle_config, container , false);

        mFontSizeGroup = (RadioGroup) view.findViewById(R.id.config_subtitle_font_size);
        mFontSizes[0] = (RadioButton)view.findViewById(R.id.font_size_8);
		// Each size option is drawn in the asset typeface at its own point size, so the button
		// previews the size it selects.
		mFontSizes[0].setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/nanumgothic.ttf"));
		mFontSizes[0].setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        mFontSizes[1] = (RadioButton)view.findViewById(R.id.font_size_10);
		mFontSizes[1].setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/nanumgothic.ttf"));
		mFontSizes[1].setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
        mFontSizes[2] = (RadioButton)view.findViewById(R.id.font_size_12);
		mFontSizes[2].setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/nanumgothic.ttf"));
		mFontSizes[2].setTextSize(TypedValue.COMPLEX_UNIT_PT, 12);

        mEnglishColorGroup = (RadioGroup) view.findViewById(R.id.config_subtitle_english_color);
        mEnglishColors[0] = (RadioButton)view.findViewById(R.id.english_yellow);
        mEnglishColors[1] = (RadioButton)view.findViewById(R.id.english_purple);
        mEnglishColors[2] = (RadioButton)view.findViewById(R.id.english_white);
        mEnglishColors[3] = (RadioButton)view.findViewById(R.id.english_black);

        // Checking by id selects the saved color through the group; the saved font size is shown
        // only through the setChecked call below.
        mEnglishColorGroup.check(mEnglishColors[getEnglishColorIdx(getContext())].getId());

		mKoreanColorGroup = (RadioGroup) view.findViewById(R.id.config_subtitle_korean_color);
		mKoreanColors[0] = (RadioButton)view.findViewById(R.id.korean_yellow);
		mKoreanColors[1] = (RadioButton)view.findViewById(R.id.korean_purple);
		mKoreanColors[2] = (RadioButton)view.findViewById(R.id.korean_white);
		mKoreanColors[3] = (RadioButton)view.findViewById(R.id.korean_black);

		mKoreanColorGroup.check(mKoreanColors[getKoreanColorIdx(getContext())].getId());

        mFontSizes[getFontSizeIdx(getContext())].setChecked(true);
        mEnglishColors[getEnglishColorIdx(getContext())].setChecked(true);
        mKoreanColors[getKoreanColorIdx(getContext())].setChecked(true);


        View.OnClickListener fontSizeRadioButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped button is found by identity, and its array index is what gets stored,
                // e.g. tapping font_size_12 stores 2, which getFontSize maps to 12.
                for (short i=0; i < mFontSizes.length; i++) {
                    if (mFontSizes[i] == v) {
                        setFontSizeIdx(getContext(), i);
                    }
                }
            }
        };
        // One listener is shared by all buttons of the group.
        for (RadioButton fontSizeRadioButton : mFontSizes) {
            fontSizeRadioButton.setOnClickListener(fontSizeRadioButtonClickListener);
        }

        View.OnClickListener eColorRadioButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (short i=0; i < mEnglishColors.length; i++) {
                    if (mEnglishColors[i] == v) {
                        setEnglishColorIdx(getContext(), i);
                    }
                }
            }
        };
        for (RadioButton eColorRadioButton : mEnglishColors) {
            eColorRadioButton.setOnClickListener(eColorRadioButtonClickListener);
        }

		View.OnClickListener kColorRadioButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (short i=0; i < mKoreanColors.length; i++) {
					if (mKoreanColors[i] == v) {
						setKoreanColorIdx(getContext(), i);
					}
				}
			}
		};
		for (RadioButton kColorRadioButton : mKoreanColors) {
			kColorRadioButton.setOnClickListener(kColorRadioButtonClickListener);
		}

	// No save step is needed on leaving, because each click has already written its index.
	return view;
	}
}
