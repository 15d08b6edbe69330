/*
 * Reads a timed subtitle file through a local web server, after obtaining a license when the file
 * is protected, and parses its SYNC START and P CLASS lines into lists of timed entries, one list
 * per class name. Each class gets a full list and a trimmed list that holds the same entry objects
 * minus the blank ones; both are sorted by start time and kept in two maps. showSubtitle finds the
 * entry covering a playback time in the full list and renders it as HTML into a TextView, while
 * the index methods report positions within the trimmed lists. loadSubtitle must succeed first;
 * until then the lookup methods that check the loaded flag return -1.
 */
package com.garnodor.zendator.player;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2Exception;
import com.privofen.ncg2.Ncg2InvalidLicenseException;
import com.privofen.ncg2.Ncg2LocalWebServer;
import com.privofen.ncg2.Ncg2SdkFactory;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.setup.SubtitleConfigFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SubtitleParser {

    private static final String TAG = SubtitleParser.class.getSimpleName();
    /**
     * Class names exactly as they appear after "P CLASS=" in the file; the maps are
     * case-sensitive, so a file that writes the class in different letter case is stored under a
     * different key.
     */
    public static final String ENGLISH_SUBTITLE_INDEX = "en-us";
    public static final String KOREAN_SUBTITLE_INDEX = "ko";
    /**
     * Mutable and static, so every instance shares these; loadSubtitle overwrites both from the
     * user's color settings on each call, and until the first load they keep these initial values.
     */
    public static String LANDSCAPE_SCRIPT_ENGLISH_FONT_COLOR = "#b283ff";
    public static String LANDSCAPE_SCRIPT_KOREAN_FONT_COLOR = "#ffffff";
    public static final String DEFAULT_SCRIPT_ENGLISH_FONT_COLOR = "#000000";
    public static final String DEFAULT_SCRIPT_KOREAN_FONT_COLOR = "#666666";
    /**
     * ENGLISH_ONLY and KOREAN_ONLY pick one language; every other value, including SUBTITLE_OFF
     * and NONE, goes to the default branches that use both languages.
     */
    public enum SubtitleShowType
    {
        ENGLISH_ONLY,
        KOREAN_ONLY,
        BOTH_TOGETER,
        SUBTITLE_OFF,
        NONE
    }

    private Context mContext;
    /**
     * Keyed by class name; the full list per class, blank entries included, used for time lookups
     * in showSubtitle.
     */
    private Map<String, LinkedList<SmiSubtitle>> mLoadedSubtitle = new TreeMap<>();
    /**
     * Same keys and the same entry objects, minus those whose text is empty, "&nbsp;" or
     * "&nbsp;&nbsp;"; every index returned by this class refers to these lists.
     */
    private Map<String, LinkedList<SmiSubtitle>> mManipulatedSubtitle = new TreeMap<>();
    /**
     * Result of the word-limit check in loadSubtitle; null until a load runs with
     * check_limit_words set.
     */
    private List<Integer> mWordLimit = null;

    /**
     * Set true only when a load finishes parsing and false after any caught failure; it gates
     * showSubtitle, getSubtitlePosition and getNearestSubtitlePosition.
     */
    private boolean mSubtitleLoaded = false;
    /**
     * Handed to the local web server during loading; it always answers ReadyToPlay to status
     * checks, and the error and notification callbacks only log.
     */
    private Ncg2LocalWebServer.WebServerListener mWebServerListener = new Ncg2LocalWebServer.WebServerListener() {

        @Override
        public PlayerState onCheckPlayerStatus(String tag) {
            Log.w(TAG, "onCheckPlayerStatus : " + tag);
            return Ncg2LocalWebServer.WebServerListener.PlayerState.ReadyToPlay;
        }

        @Override
        public void onError(int errorCode, String tag) {
            Log.w(TAG, "WebServer onError - errorCode : " + errorCode + ", errorMessage : " + tag);
        }

        @Override
        public void onNotification(int notificationCode, String tag) {
            Log.w(TAG, "onNotification : " + notificationCode);
        }
    };

    /**
     * One timed caption: start and end are in the same units as the SYNC START values and the
     * positions passed in, and the text is taken raw from between the P tag and its closing tag,
     * inline HTML included.
     */
    public static class SmiSubtitle {
        public int start;
        public int end;
        public String subtitle;

        /**
         * Value equality on text, start and end lets indexOf on a trimmed list find an entry taken
         * from the full list, since both lists hold the same objects; no nulls are ever stored, so
         * indexOf(null) gives -1.
         */
        @Override
        public boolean equals(Object item)
        {
            if(item instanceof SmiSubtitle)
            {
                SmiSubtitle item_smi = (SmiSubtitle)item;
                if (item_smi.subtitle.equals(subtitle) &&
                        item_smi.start == start && item_smi.end == end) {
                    return true;
                }
            }
            return false;
        }
    }

    public SubtitleParser(Context context)
    {
        mContext = context;
        mLoadedSubtitle.clear();
    }

    /**
     * Loads without the word-limit check.
     */
    public boolean loadSubtitle(Activity activity, String subtitle_smi_path, String content_id)
    {
        return loadSubtitle(activity, subtitle_smi_path, content_id, false);
    }

    /**
     * Returns true and sets the loaded flag when the file is read to the end; returns false on a
     * missing agent, a null or empty path, a license that stays invalid, or a caught read or parse
     * error.
     */
    public boolean loadSubtitle(Activity activity, String subtitle_smi_path, String content_id, boolean check_limit_words)
    {
        int color = SubtitleConfigFragment.getEnglishColor(activity);
        // Keeps the low 24 RGB bits and drops alpha, so an ARGB value of 0xFF336699 becomes
        // "#336699".
        int rgb_color = color & 0x0FFFFFF;
        LANDSCAPE_SCRIPT_ENGLISH_FONT_COLOR = String.format("#%06X", rgb_color);

        color = SubtitleConfigFragment.getKoreanColor(activity);
        rgb_color = color & 0x0FFFFFF;
        LANDSCAPE_SCRIPT_KOREAN_FONT_COLOR = String.format("#%06X", rgb_color);

        Ncg2Agent ncgAgentInstance = Ncg2SdkFactory.getNcgAgentInstance();
        if (ncgAgentInstance == null || subtitle_smi_path == null || Objects.equals(subtitle_smi_path, "")) {
            return false;
        }

        try {
            // Only protected files go through the license check; a missing or expired license
            // triggers one acquisition attempt with the user ID and content ID, then a recheck,
            // and any result other than ValidLicense, or any exception here, ends the load with
            // false.
            if (ncgAgentInstance.isNcgContent(subtitle_smi_path)) {
                Ncg2Agent.LicenseValidation licenseValidation = ncgAgentInstance.checkLicenseValid(subtitle_smi_path);
                switch (licenseValidation) {
                    case NotExistLicense:
                    case ExpiredLicense:
                        ncgAgentInstance.acquireLicenseByPath(subtitle_smi_path, InkaLibrary.getUserID(activity), content_id);
                        licenseValidation = ncgAgentInstance.checkLicenseValid(subtitle_smi_path);
                        break;
                    default:
                        break;
                }

                if (licenseValidation != Ncg2Agent.LicenseValidation.ValidLicense) {
                    Log.w(TAG, "subtitle license is not valid :  " + licenseValidation);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Ncg2Exception : " + e.toString());
            return false;
        }

        // The file is served over HTTP by the agent's local server rather than read directly;
        // cookie checking is turned off and earlier playback URLs are cleared before this file's
        // path is registered.
        Ncg2LocalWebServer localWebServer = ncgAgentInstance.getLocalWebServer();
        localWebServer.setCookieChecking(false);
        localWebServer.setWebServerListener(mWebServerListener);
        localWebServer.clearPlaybackUrls();

        BufferedReader bReader = null;
        HttpURLConnection connection = null;

        try {
            File fSubtitle = new File(subtitle_smi_path);
            // Registers the path with its byte length and gets back the URL to read; the stream is
            // decoded with InputStreamReader's default charset.
            String subtitle_url = localWebServer.addLocalFilePathForPlayback(subtitle_smi_path, fSubtitle.length());
            URL subtitleUrl = new URL(subtitle_url);
            connection = (HttpURLConnection) subtitleUrl.openConnection();
            bReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String readLine = "";

            // Parser state: subtitle is the entry being built since the last SYNC, lastEntry and
            // lastOutputEntry are the full and trimmed lists of the current class, last_entry_id
            // names that class, and bContentSyntax is true while a P opened on an earlier line has
            // not shown its closing tag.
            SmiSubtitle subtitle = null;
            LinkedList<SmiSubtitle> lastEntry = null;
            LinkedList<SmiSubtitle> lastOutputEntry = null;
            String last_entry_id = null;
            boolean bContentSyntax = false;
            while ((readLine = bReader.readLine()) != null)
            {
                // Matched case-insensitively; a line holding both a SYNC and a P tag is handled
                // only by this branch, so its P part is not read.
                if(readLine.toUpperCase().contains("<SYNC START="))
                {
                    //<SYNC Start=957>
                    int sync_pos = readLine.toUpperCase().indexOf("<SYNC START=")+12;
                    // sync_pos skips the 12 characters of "<SYNC START=", so "<SYNC Start=957>"
                    // gives sync_pos 12, sync_end 15 and "957"; with no ">" the value runs to the
                    // second-last character. A non-numeric value throws NumberFormatException,
                    // which fails the whole load.
                    int sync_end = readLine.indexOf(">", sync_pos);
                    String sub_start_info = readLine.substring(sync_pos, sync_end >= 0 ? sync_end : readLine.length()-1);
                    // An empty value drops the line and ends any open P, leaving the entry in
                    // progress unchanged.
                    if(sub_start_info == null || sub_start_info.length() == 0) {
                        bContentSyntax = false;
                        continue;
                    }
                    int start_pos = Integer.valueOf(sub_start_info);

                    // A new SYNC closes the entry in progress: its end becomes the new start, or
                    // its own start plus 5000 when the new start is earlier, so 957 followed by
                    // 3200 ends at 3200, while 4000 followed by 3200 ends at 9000. It goes into
                    // the lists of the class seen last; before any P CLASS line lastEntry is null
                    // and the entry in progress is discarded.
                    if(subtitle != null && lastEntry != null)
                    {
                        if(subtitle.start > start_pos)
                            subtitle.end = subtitle.start + 5000;
                        else
                            subtitle.end = (start_pos);
                        lastEntry.add(subtitle);
                        // Empty text, "&nbsp;" and "&nbsp;&nbsp;" go only into the full list.
                        // lastOutputEntry is non-null here because it is always created together
                        // with lastEntry.
                        if(subtitle.subtitle != null && subtitle.subtitle.length() > 0 &&
                                !subtitle.subtitle.equals("&nbsp;") && !subtitle.subtitle.equals("&nbsp;&nbsp;")) {
                            lastOutputEntry.add(subtitle);
                        }

                        subtitle = new SmiSubtitle();
                    }
                    else
                    {
                        subtitle = new SmiSubtitle();
                    }
                    // Resetting bContentSyntax keeps later plain lines from being appended until a
                    // P tag opens again.
                    subtitle.start = (start_pos);
                    bContentSyntax = false;
                }
                else if(readLine.toUpperCase().contains("<P CLASS="))
                {
                    // <P CLASS=KRCC>pic<br>T.H. White. It’s a lovely evening on the lawns of Magdalene<br>(top) College, Oxford. Trees, elegant buildings, perfectly<br>mowed grass.</P>

                    //<P Class=KRCC>
                    int page_start = readLine.toUpperCase().indexOf("<P CLASS=");
                    // tag_end is the first ">" on the line, so the P tag must be the line's first
                    // tag; "<P Class=en-us>Hello" gives the class name "en-us" and the text
                    // "Hello".
                    int tag_end = readLine.indexOf(">", 0);
                    String sub_info_title = readLine.substring(page_start+9, tag_end);

                    // A different class name, compared ignoring case, sorts and stores the current
                    // lists and starts empty ones; the entry in progress is not stored yet, so it
                    // lands in the new class's lists at the next SYNC. A class that returns after
                    // another gets fresh lists, and storing them replaces the earlier lists under
                    // that key.
                    if (last_entry_id != null && !last_entry_id.equalsIgnoreCase(sub_info_title)) {
                        Collections.sort(lastEntry, new SubtitleComparator());
                        Collections.sort(lastOutputEntry, new SubtitleComparator());

                        mLoadedSubtitle.put(last_entry_id, lastEntry);
                        mManipulatedSubtitle.put(last_entry_id, lastOutputEntry);
                        lastEntry = new LinkedList<SmiSubtitle>();
                        lastOutputEntry = new LinkedList<SmiSubtitle>();
                        last_entry_id = sub_info_title;
                    }
                    // The first P CLASS line of the file starts the first pair of lists.
                    if(last_entry_id == null || last_entry_id.length() == 0) {
                        lastEntry = new LinkedList<SmiSubtitle>();
                        lastOutputEntry = new LinkedList<SmiSubtitle>();
                        last_entry_id = sub_info_title;
                    }
                    // Text is kept only once a SYNC has started an entry. Without "</P>" on this
                    // line bContentSyntax stays on and the following lines are appended too;
                    // several P lines under one SYNC are joined with no separator.
                    if (subtitle != null) {
                        int content_end = readLine.toUpperCase().lastIndexOf("</P>");
                        if (content_end >= 0)
                            bContentSyntax = false;
                        else
                            bContentSyntax = true;
                        if (subtitle.subtitle != null)
                            subtitle.subtitle += readLine.substring(tag_end + 1, content_end > 0 ? content_end : readLine.length());
                        else
                            subtitle.subtitle = readLine.substring(tag_end + 1, content_end > 0 ? content_end : readLine.length());
                    }
                }
                else if(bContentSyntax)
                {
                    // Continuation lines are taken from column 0 up to the last "</P>" or the line
                    // end.
                    int content_end = readLine.toUpperCase().lastIndexOf("</P>");
                    if(subtitle != null) {
                        if (subtitle.subtitle != null)
                            subtitle.subtitle += readLine.substring(0, content_end > 0 ? content_end : readLine.length());
                        else
                            subtitle.subtitle = readLine.substring(0, content_end > 0 ? content_end : readLine.length());
                    }
                }

            }

            // At end of file the entry in progress has no following SYNC, so it gets a fixed
            // length of 5000 before the final class is sorted and stored. If no P CLASS line was
            // ever seen, both maps stay as they were, yet the load still counts as successful.
            if(last_entry_id != null) {
                if(subtitle != null && lastEntry != null)
                {
                    subtitle.end = (subtitle.start + 5000);

                    lastEntry.add(subtitle);
                    if(subtitle.subtitle != null && subtitle.subtitle.length() > 0 &&
                            !subtitle.subtitle.equals("&nbsp;") && !subtitle.subtitle.equals("&nbsp;&nbsp;")) {
                        lastOutputEntry.add(subtitle);
                    }
                }

                // Collections.sort is stable, so entries with equal start keep their file order.
                Collections.sort(lastEntry, new SubtitleComparator());
                Collections.sort(lastOutputEntry, new SubtitleComparator());
                mLoadedSubtitle.put(last_entry_id, lastEntry);
                mManipulatedSubtitle.put(last_entry_id, lastOutputEntry);
            }

            // mWordLimit is replaced only on this path; a load without the check keeps the
            // previous value.
            if(check_limit_words)
            {
                SemDatabase database = SemDatabase.getInstance(mContext);
                // Passes the trimmed English list, which is null if the file has no "en-us" class.
                mWordLimit = database.checkSubtitleWordsLimit(content_id, mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX));
            }

            // Reached only after the whole file is parsed; caught failures fall through to the
            // false return below, and exceptions of other types propagate once the finally block
            // has run.
            mSubtitleLoaded = true;
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "subtitle file not found - " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "subtitle file read io error - " + e.toString());
        } catch (NumberFormatException e) {
            Log.e(TAG, "subtitle sync time error - " + e.toString());
        } catch (Ncg2InvalidLicenseException e) {
            Log.w(TAG, "Ncg2InvalidLicenseException : " + e.toString());
        } catch (Ncg2Exception e) {
            e.printStackTrace();
        } finally {
            // remove the playback URL registered for the subtitle file
            localWebServer.clearPlaybackUrls();
            // The finally block runs on success and on every failure, so the reader and connection
            // are released even when parsing throws.
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    Log.w(TAG, "subtitle reader close error - " + e.toString());
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        mSubtitleLoaded = false;
        return false;
    }

    /**
     * Returns the entry at index 101 of the full English list, or null when no English class was
     * loaded.
     */
    public SmiSubtitle getTestSubtitle()
    {
        if(mLoadedSubtitle != null && mLoadedSubtitle.size() > 0)
        {
            LinkedList<SmiSubtitle> subtitle = mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
            if(subtitle != null)
            {
                return subtitle.get(101);
            }
        }
        return null;
    }

    /**
     * Shows the subtitle covering the given playback position in the target view.
     * @param target
     * @param showtype
     * @param position : playback position
     * @return position : index in the trimmed subtitle list, or -1
     */
    public int showSubtitle(TextView target, SubtitleShowType showtype, int position)
    {
        int trimmedSubtitlePosition = -1;
        if(mSubtitleLoaded) {
            String display = null;
            SmiSubtitle englishSubtitle = null, koreanSubtitle = null;
            LinkedList<SmiSubtitle> subtitles = null;

            // The time lookup runs on the full list, and indexOf on the trimmed list then yields
            // -1 for a blank entry or when nothing covers the position; the view keeps its
            // previous text whenever no entry is found.
            switch (showtype) {
                case ENGLISH_ONLY:
                    subtitles = mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        englishSubtitle = getSubtitle(subtitles, position);
                        if (target != null && englishSubtitle != null) {
                            // The text goes inside a font tag with the configured color, so inline
                            // HTML from the file such as "<br>" is rendered by Html.fromHtml.
                            display = String.format("<font color=%s face=\"verdana\">%s</font>", LANDSCAPE_SCRIPT_ENGLISH_FONT_COLOR, englishSubtitle.subtitle);
                            target.setText(Html.fromHtml(display), TextView.BufferType.SPANNABLE);
                        }

                        List<SmiSubtitle> lastOutputEntry = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                        if (lastOutputEntry != null) {
                            trimmedSubtitlePosition = lastOutputEntry.indexOf(englishSubtitle);
                        }
                    }
                    break;
                case KOREAN_ONLY:
                    subtitles = mLoadedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        koreanSubtitle = getSubtitle(subtitles, position);
                        if (target != null && koreanSubtitle != null) {
                            display = String.format("<font color=%s>%s</font>", LANDSCAPE_SCRIPT_KOREAN_FONT_COLOR, koreanSubtitle.subtitle);
                            target.setText(Html.fromHtml(display), TextView.BufferType.SPANNABLE);
                        }
                        List<SmiSubtitle> lastOutputEntry = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                        if (lastOutputEntry != null) {
                            trimmedSubtitlePosition = lastOutputEntry.indexOf(koreanSubtitle);
                        }
                    }
                    break;
                // Shows English above Korean, separated by "<br>", or either one alone if only one
                // covers the position; the returned index prefers the English trimmed list and
                // falls back to Korean only when English gave -1.
                default:
                    subtitles = mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        englishSubtitle = getSubtitle(subtitles, position);
                        List<SmiSubtitle> lastOutputEntry = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                        if (lastOutputEntry != null) {
                            trimmedSubtitlePosition = lastOutputEntry.indexOf(englishSubtitle);
                        }
                    }

                    subtitles = mLoadedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        koreanSubtitle = getSubtitle(subtitles, position);
                        if(trimmedSubtitlePosition == -1) {
                            List<SmiSubtitle> lastOutputEntry = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                            if (lastOutputEntry != null) {
                                trimmedSubtitlePosition = lastOutputEntry.indexOf(koreanSubtitle);
                            }
                        }
                    }
                    if(englishSubtitle != null) {
                        display = String.format("<font color=%s face=\"verdana\">%s</font>", LANDSCAPE_SCRIPT_ENGLISH_FONT_COLOR, englishSubtitle.subtitle) + "<br>";
                    }
                    if(koreanSubtitle != null) {
                        if(display != null)
                            display += String.format("<font color=%s>%s</font>", LANDSCAPE_SCRIPT_KOREAN_FONT_COLOR, koreanSubtitle.subtitle);
                        else
                            display = String.format("<font color=%s>%s</font>", LANDSCAPE_SCRIPT_KOREAN_FONT_COLOR, koreanSubtitle.subtitle);
                    }
                    if(display != null && target != null)
                        target.setText(Html.fromHtml(display), TextView.BufferType.SPANNABLE);
                    break;
            }
        }
        return trimmedSubtitlePosition;
    }

    /**
     * Finds the given entry in the trimmed list of the preferred language, then in the other one;
     * ENGLISH_ONLY and the default branch search English first, and KOREAN_ONLY searches Korean
     * first. The null checks read the full map, which covers the trimmed map because loadSubtitle
     * stores both under the same keys together.
     */
    public int getSubtitlePosition(SubtitleShowType showType, SmiSubtitle subtitle)
    {
        int subtitle_index = -1;
        if(mSubtitleLoaded) {
            switch (showType) {
                case ENGLISH_ONLY:
                    if (mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX) != null) {
                        subtitle_index = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    if (mLoadedSubtitle.get(KOREAN_SUBTITLE_INDEX) != null && subtitle_index == -1) {
                        subtitle_index = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    break;
                case KOREAN_ONLY:
                    if (mLoadedSubtitle.get(KOREAN_SUBTITLE_INDEX) != null) {
                        subtitle_index = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    if (mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX) != null && subtitle_index == -1) {
                        subtitle_index = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    break;
                default:
                    if (mLoadedSubtitle.get(ENGLISH_SUBTITLE_INDEX) != null) {
                        subtitle_index = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    if (mLoadedSubtitle.get(KOREAN_SUBTITLE_INDEX) != null && subtitle_index == -1) {
                        subtitle_index = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    break;
            }
        }
        return subtitle_index;
    }

    /**
     * Returns the live map of trimmed lists itself, so changes made by the caller show up in later
     * lookups.
     */
    public Map<String, LinkedList<SmiSubtitle>> getTrimmedFullSubtitle()
    {
        return mManipulatedSubtitle;
    }


    public boolean isSubtitleLoaded() { return mSubtitleLoaded;}
    /**
     * Works like showSubtitle's index but runs getNearestSubtitle on the trimmed lists, so a
     * position between captions maps to the next caption; returns -1 when not loaded or when the
     * position lies after the last entry.
     */
    public int getNearestSubtitlePosition(SubtitleShowType showtype, int content_position)
    {
        int subtitle_index = -1;
        if(mSubtitleLoaded) {
            LinkedList<SmiSubtitle> subtitles;
            SmiSubtitle subtitle;
            switch(showtype)
            {
                case ENGLISH_ONLY:
                    subtitles = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        subtitle = getNearestSubtitle(subtitles, content_position);
                        subtitle_index = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    break;
                case KOREAN_ONLY:
                    subtitles = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        subtitle = getNearestSubtitle(subtitles, content_position);
                        subtitle_index = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX).indexOf(subtitle);
                    }
                    break;
                default:
                    subtitles = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        subtitle = getNearestSubtitle(subtitles, content_position);
                        subtitle_index = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX).indexOf(subtitle);
                    }

                    subtitles = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX);
                    if (subtitles != null) {
                        subtitle = getNearestSubtitle(subtitles, content_position);
                        if(subtitle_index == -1) {
                            subtitle_index = mManipulatedSubtitle.get(KOREAN_SUBTITLE_INDEX).indexOf(subtitle);
                        }
                    }

                    break;
            }
        }
        return subtitle_index;
    }

    /**
     * Reads only the English trimmed list and does not check the loaded flag, so an English class
     * must have been loaded. With entries 1000-2000, 3000-4000 and 5000-6000 at position 4500,
     * forward returns 5000 and backward returns 3000, the start of the last entry that ended
     * before 4500; -1 when no entry qualifies.
     */
    public int getSubtitleSeekPosition(int content_position, boolean isFF)
    {
        LinkedList<SmiSubtitle> subtitles;
        subtitles = mManipulatedSubtitle.get(ENGLISH_SUBTITLE_INDEX);

        if(isFF)
        {
            for(int idx=0; idx < subtitles.size(); idx++)
            {
                SmiSubtitle subtitle = subtitles.get(idx);
                if(subtitle.start > content_position)
                    return subtitle.start;
            }
        }
        else
        {
            for(int idx = subtitles.size()-1; idx >= 0; idx--)
            {
                SmiSubtitle subtitle = subtitles.get(idx);
                if(subtitle.end < content_position)
                    return  subtitle.start;
            }
        }
        return -1;
    }

    /**
     * Relies on start order: returns the first entry covering the position, bounds inclusive, and
     * otherwise the first that starts after it, so entries 1000-2000 and 3000-4000 give the second
     * for 2500; null past the last entry.
     */
    private SmiSubtitle getNearestSubtitle(LinkedList<SmiSubtitle> subtitles, int content_position)
    {
        Iterator iterator = subtitles.iterator();
        SmiSubtitle last = null;
        while(iterator.hasNext())
        {
            last = (SmiSubtitle)iterator.next();
            if(last.start <= content_position && last.end >= content_position) {
                    return last;
            }
            else if(last.start > content_position)
                return last;
        }
        return null;
    }

    /**
     * Linear scan returning the first entry whose inclusive range covers the position, so at a
     * shared boundary such as 3200 between 957-3200 and 3200-5000 the earlier entry wins; null
     * when none covers it.
     */
    public static SmiSubtitle getSubtitle(LinkedList<SmiSubtitle> subtitles, int content_position)
    {
        Iterator iterator = subtitles.iterator();
        SmiSubtitle last = null;
        while(iterator.hasNext())
        {
            last = (SmiSubtitle)iterator.next();
            if(last.start <= content_position && last.end >= content_position) {
                        return last;
            }
        }
        return null;
    }

    /**
     * The word-limit list from the last load run with check_limit_words, or null before any such
     * load.
     */
    public List<Integer> getTriviaLineList() { return mWordLimit; }
    /**
     * Orders entries by start only and returns 0 for equal starts or for objects that are not
     * entries.
     */
    private class SubtitleComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object obj1, Object obj2)
        {
            if(obj1 instanceof SmiSubtitle && obj2 instanceof SmiSubtitle)
            {
                SmiSubtitle left = (SmiSubtitle)obj1;
                SmiSubtitle right = (SmiSubtitle)obj2;
                if (left.start > right.start)
                    return 1;
                else if(left.start < right.start)
                    return -1;
            }

            return 0;
        }
    }
}
