package com.garnodor.zendator.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.player.SubtitleParser.SmiSubtitle;
import com.garnodor.zendator.player.SubtitleParser.SubtitleShowType;
import com.garnodor.zendator.setup.SubtitleConfigFragment;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator.widget.SubtitleLanguageChangeButton;
import com.garnodor.zendator.widget.VideoScriptRepeatButton;
import com.garnodor.zendator.widget.VisualizerView;
import com.garnodor.zendator.widget.VolumeController;
import com.garnodor.zendator2.R;
import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2Exception;
import com.privofen.ncg2.Ncg2LocalWebServer;
import com.privofen.ncg2.Ncg2SdkFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video player. Its arguments are the extras of VideoPlayerActivity's intent. It registers the
 * video file with the DRM agent's local web server and plays the URL it gets with MediaPlayer,
 * shows the subtitles through SubtitleParser, and drives the script panel (seek by line,
 * favourites, repeats, the study tools). It writes the resume position, the favourite lines and
 * the recently played entry that the other screens read.
 */
public class VideoPlayerFragment extends Fragment implements AllVideoScriptListAdapter.OnScriptPositionSelectedListener {
    private static final String TAG = "VideoPlayerFragment";

    /** Request code of the record-audio permission; VideoPlayerActivity hands its result back. */
    static final int REQUEST_RECORD_AUDIO_PERMISSION = 112;
    private static final int PROGRESS_INTERVAL = 200;
    private static final int AGE_GUIDE_TIMEOUT = 3000;
    private static final int RECORD_SAMPLE_RATE = 16000;

    /**
     * The repeat of the script panel: INFINITE repeats line startIndex, SETA marks line startIndex as
     * the start of a section, SETB repeats lines startIndex..endIndex. Indices are those of the
     * trimmed "en-us" list.
     */
    public static class SubtitleRepeatSet {
        public VideoScriptRepeatButton.ButtonState type = VideoScriptRepeatButton.ButtonState.NONE;
        public int startIndex = -1;
        public int endIndex = -1;
    }

    private String mVideoPath;
    private String mSubtitlePath;
    private String mExpressionPath;
    private String mContentId;
    private String mTitle;
    private String mPoster;
    private String mRelateContentType;
    private String mRelateContentId;
    private String mAgeRating;
    private String mGradeSubject;
    private String mGradeSuggestive;
    private String mGradeViolence;
    private String mGradeLine;
    private String mGradeHorror;
    private String mGradeDrug;
    private String mGradeCopy;
    private String mGradeNo;
    private String mCreateYear;
    private String mCreateMonth;
    private boolean mIsPreview;
    private boolean mSaveProgress;
    private int mResumeTime;

    private LinearLayout mRootLayout;
    private ViewGroup mVideoContainer;
    private SurfaceHolder mSurfaceHolder;
    private TextView mSubtitleTextView;
    private View mControllerView;
    private View mLoadingView;
    private View mPlayerGuideView;
    private Button mPlayButton;
    private SeekBar mSeekBar;
    private TextView mTimeTextView;
    private SubtitleLanguageChangeButton mLanguageButton;
    private VideoScriptGroupView mScriptGroupView;
    private AgeLimitGuideView mAgeLimitGuideView;
    private VolumeController mVolumeController;
    private VideoHeadsetReceiver mHeadsetReceiver = new VideoHeadsetReceiver();

    private MediaPlayer mMediaPlayer;
    private boolean mIsPrepared = false;
    private boolean mIsCompleted = false;
    private boolean mIsPlayerFailed = false;
    private SubtitleParser mSubtitleParser;
    private boolean mIsScriptShown = false;
    private boolean mShowScriptPanel = true;
    private int mCurrentScriptIndex = -1;
    private List<Integer> mFavoriteList = new ArrayList<Integer>();
    private SubtitleRepeatSet mRepeatSet = new SubtitleRepeatSet();
    private SubtitleShowType mShowType = SubtitleShowType.BOTH_TOGETER;
    private boolean mSwipeHandled = false;

    // record and compare
    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    private volatile boolean mIsRecording = false;
    private ByteArrayOutputStream mRecordedSound;
    private Visualizer mVisualizer;
    private VisualizerView mOriginalSoundSign;
    private VisualizerView mRecordingSoundSign;
    private int mCompareEnd = -1;
    private volatile AudioTrack mAudioTrack;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mVideoPath = args.getString("video");
        mSubtitlePath = args.getString("subtitle");
        mExpressionPath = args.getString("expression");
        mContentId = args.getString("content_id");
        mTitle = args.getString("title");
        mPoster = args.getString("poster");
        mRelateContentType = args.getString("relate_content_type");
        mRelateContentId = args.getString("relate_content_id");
        mAgeRating = args.getString("ageRating");
        mGradeSubject = args.getString("gradeSubject");
        mGradeSuggestive = args.getString("gradeSuggestive");
        mGradeViolence = args.getString("gradeViolence");
        mGradeLine = args.getString("gradeLine");
        mGradeHorror = args.getString("gradeHorror");
        mGradeDrug = args.getString("gradeDrug");
        mGradeCopy = args.getString("gradeCopy");
        mGradeNo = args.getString("gradeNo");
        mCreateYear = args.getString("createYear");
        mCreateMonth = args.getString("createMonth");
        mIsPreview = readPreviewFlag(args);
        mResumeTime = readResumeTime(args);
        // Only the tutoring bridge (SemPlayer) passes saveProgress; the module's screens always save.
        mSaveProgress = args.getBoolean("saveProgress", true);
    }

    /**
     * The module's screens put isPreview as a boolean, SemContent as a String (or null).
     */
    static boolean readPreviewFlag(Bundle args) {
        Object value = args.get("isPreview");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * resumeTime (SemPlayer, my page) or else SemContent's resume, in milliseconds as text; absent,
     * "null" or not a number means from the start.
     */
    static int readResumeTime(Bundle args) {
        String value = args.getString("resumeTime");
        if (value == null) {
            value = args.getString("resume");
        }
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videoplayer, container, false);

        mRootLayout = (LinearLayout) view.findViewById(R.id.videoplayer_root);
        mVideoContainer = (ViewGroup) view.findViewById(R.id.video_container);
        mSubtitleTextView = (TextView) view.findViewById(R.id.subtitle_textview);
        mControllerView = view.findViewById(R.id.player_controller);
        mLoadingView = view.findViewById(R.id.player_loading_progress);
        mPlayerGuideView = view.findViewById(R.id.player_guide_textview);
        mPlayButton = (Button) view.findViewById(R.id.player_play_button);
        mSeekBar = (SeekBar) view.findViewById(R.id.player_seekbar);
        mTimeTextView = (TextView) view.findViewById(R.id.player_time_textview);
        mLanguageButton = (SubtitleLanguageChangeButton) view.findViewById(R.id.player_subtitle_language_button);
        mScriptGroupView = (VideoScriptGroupView) view.findViewById(R.id.video_script_group_view);

        mSubtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PT, SubtitleConfigFragment.getFontSize(getActivity()));

        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.video_surface);
        surfaceView.getHolder().addCallback(mSurfaceCallback);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPrepared && mMediaPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            }
        });
        view.findViewById(R.id.player_prev_script_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekScript(false);
            }
        });
        view.findViewById(R.id.player_next_script_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekScript(true);
            }
        });
        mLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mShowType) {
                    case BOTH_TOGETER:
                        setShowSubtitleType(SubtitleShowType.ENGLISH_ONLY);
                        break;
                    case ENGLISH_ONLY:
                        setShowSubtitleType(SubtitleShowType.KOREAN_ONLY);
                        break;
                    case KOREAN_ONLY:
                        setShowSubtitleType(SubtitleShowType.SUBTITLE_OFF);
                        break;
                    default:
                        setShowSubtitleType(SubtitleShowType.BOTH_TOGETER);
                        break;
                }
            }
        });
        view.findViewById(R.id.player_volume_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVolumeController.volumeUp();
                storeAudioVolume();
            }
        });
        view.findViewById(R.id.player_volume_down_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVolumeController.volumeDown();
                storeAudioVolume();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // A horizontal swipe over the video moves to the previous or next line, a tap shows or
        // hides the controls. SwipeDetector reports a swipe on every move, so one gesture acts once.
        final SwipeDetector swipeDetector = new SwipeDetector();
        swipeDetector.setOnSwipeStateListener(new SwipeDetector.OnSwipeStateListener() {
            @Override
            public void onClick(View view) {
                mControllerView.setVisibility(mControllerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onSwipeDetected(View view, SwipeDetector.Action action, float delta) {
                if (!mSwipeHandled) {
                    mSwipeHandled = true;
                    seekScript(action == SwipeDetector.Action.RL);
                }
            }

            @Override
            public void onSwipeEnd(View view, SwipeDetector.Action action, float delta) {
            }
        });
        mVideoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSwipeHandled = false;
                }
                return swipeDetector.onTouch(v, event);
            }
        });

        mPlayerGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerGuideView.setVisibility(View.GONE);
                Settings.getInstance().setIsPlayerGuideShown(false);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Made in code, like AgeLimitGuideView: it adds itself to a decor view of its own.
        mVolumeController = new VolumeController(getActivity());
        mVolumeController.setAnchorView(mVideoContainer);
        mVolumeController.setVideoFragment(this);

        setShowSubtitleType(SubtitleShowType.BOTH_TOGETER);
        applyPlayMode(Settings.getInstance().getDefaultPlayMode());

        if (Settings.getInstance().getIsPlayerGuideShown()) {
            mPlayerGuideView.setVisibility(View.VISIBLE);
        }
        showAgeLimitGuide();
        loadContent();
    }

    private void showAgeLimitGuide() {
        if (mAgeRating == null) {
            return;
        }
        mAgeLimitGuideView = new AgeLimitGuideView(getActivity());
        mAgeLimitGuideView.setAnchorView(mVideoContainer);
        mAgeLimitGuideView.setAgeLimit(mAgeRating);
        mAgeLimitGuideView.setGradeData(mGradeSubject, mGradeSuggestive, mGradeViolence, mGradeLine, mGradeHorror,
                mGradeDrug, mGradeCopy, mGradeNo, mCreateYear + "." + mCreateMonth, "");
        // Shown once the anchor has its place on the screen, closed after a while.
        mVideoContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mAgeLimitGuideView != null) {
                    mAgeLimitGuideView.show();
                }
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAgeLimitGuideView != null) {
                    mAgeLimitGuideView.closeByTimeout();
                }
            }
        }, AGE_GUIDE_TIMEOUT);
    }

    /**
     * Landscape for the two horizontal modes; the script panel in the two study modes.
     */
    private void applyPlayMode(Settings.PlayMode mode) {
        boolean landscape = mode == Settings.PlayMode.HORIZONTAL_MOVIE_WATCH || mode == Settings.PlayMode.HORIZONTAL_STUDY;
        mShowScriptPanel = mode == Settings.PlayMode.HORIZONTAL_STUDY || mode == Settings.PlayMode.VERTICAL_STUDY;
        getActivity().setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        layoutForOrientation(landscape);
    }

    private void layoutForOrientation(boolean landscape) {
        boolean panel = mShowScriptPanel && mIsScriptShown;
        mRootLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        if (landscape) {
            mVideoContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3));
            mScriptGroupView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        } else {
            // 16:9 above the panel, or the whole screen without it
            int height = getResources().getDisplayMetrics().widthPixels * 9 / 16;
            mVideoContainer.setLayoutParams(panel
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            mScriptGroupView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        mScriptGroupView.setVisibility(panel ? View.VISIBLE : View.GONE);
        mScriptGroupView.setTabViewBackground(landscape);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutForOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Reads the subtitles and key expressions, then registers the video with the local web server
     * (in that order: SubtitleParser clears the server's URLs) on a worker thread.
     */
    private void loadContent() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SubtitleParser parser = new SubtitleParser(activity);
                boolean loaded = parser.loadSubtitle(activity, mSubtitlePath, mContentId, !mIsPreview);

                Map<String, LinkedList<SmiSubtitle>> keyExpressions = null;
                if (loaded && mExpressionPath != null && new File(mExpressionPath).exists()) {
                    SubtitleParser expressionParser = new SubtitleParser(activity);
                    if (expressionParser.loadSubtitle(activity, mExpressionPath, mContentId)) {
                        keyExpressions = expressionParser.getTrimmedFullSubtitle();
                    }
                }
                final List<Integer> favorites = new ArrayList<Integer>();
                if (loaded) {
                    Integer[] stored = SemDatabase.getInstance(activity).getContentFavoriteSubtitles(getFavoriteKey(activity));
                    if (stored != null) {
                        Collections.addAll(favorites, stored);
                        Collections.sort(favorites);
                    }
                }

                String url = null;
                String refusal = null;
                try {
                    // a missing file is told by startPlayback
                    if (mVideoPath != null && new File(mVideoPath).exists()) {
                        url = registerVideo(activity);
                        if (url == null) {
                            refusal = activity.getString(R.string.player_license_error);
                        }
                    }
                } catch (Ncg2Exception e) {
                    // a refused licence (or none to be had) and an invalid one end the same way
                    Log.w(TAG, "video not registered: " + e);
                    refusal = activity.getString(R.string.player_license_error);
                }

                final boolean subtitleLoaded = loaded;
                final Map<String, LinkedList<SmiSubtitle>> expressions = keyExpressions;
                final String videoUrl = url;
                final String licenseRefusal = refusal;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        if (subtitleLoaded) {
                            showScript(parser, expressions, favorites);
                        }
                        if (licenseRefusal != null) {
                            showPlaybackError(getString(R.string.player_license_error_title), licenseRefusal);
                        } else {
                            startPlayback(videoUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A protected file needs a valid licence first; a missing or expired one is asked for, as the
     * subtitles do. Returns the local URL to play, or null when the licence stays invalid.
     */
    private String registerVideo(Activity activity) throws Ncg2Exception {
        Ncg2Agent agent = Ncg2SdkFactory.getNcgAgentInstance();
        if (agent.isNcgContent(mVideoPath)) {
            Ncg2Agent.LicenseValidation validation = agent.checkLicenseValid(mVideoPath);
            switch (validation) {
                case NotExistLicense:
                case ExpiredLicense:
                    agent.acquireLicenseByPath(mVideoPath, InkaLibrary.getUserID(activity), mContentId);
                    validation = agent.checkLicenseValid(mVideoPath);
                    break;
                default:
                    break;
            }
            if (validation != Ncg2Agent.LicenseValidation.ValidLicense) {
                Log.w(TAG, "video license is not valid : " + validation);
                return null;
            }
        }
        Ncg2LocalWebServer localWebServer = agent.getLocalWebServer();
        localWebServer.setWebServerListener(mWebServerListener);
        return localWebServer.addLocalFilePathForPlayback(mVideoPath, new File(mVideoPath).length());
    }

    private Ncg2LocalWebServer.WebServerListener mWebServerListener = new Ncg2LocalWebServer.WebServerListener() {
        @Override
        public PlayerState onCheckPlayerStatus(String url) {
            return mIsPlayerFailed ? PlayerState.Fail : PlayerState.ReadyToPlay;
        }

        @Override
        public void onError(int code, final String errorMsg) {
            Log.w(TAG, "web server error " + code + ": " + errorMsg);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showPlaybackError(getString(R.string.player_license_error_title), errorMsg);
                    }
                }
            });
        }

        @Override
        public void onNotification(int code, final String notificationMsg) {
            Log.w(TAG, "web server notification " + code + ": " + notificationMsg);
            if (code == LWS_NOTIFY_HDMI_DETECTED || code == LWS_NOTIFY_SCREEN_RECORDER_DETECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            pausePlayback();
                            Toast.makeText(getActivity(), notificationMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    private void showScript(SubtitleParser parser, Map<String, LinkedList<SmiSubtitle>> keyExpressions, List<Integer> favorites) {
        mSubtitleParser = parser;
        mFavoriteList = favorites;
        Map<String, LinkedList<SmiSubtitle>> script = parser.getTrimmedFullSubtitle();
        // The script lists need both languages.
        mIsScriptShown = script.get(SubtitleParser.ENGLISH_SUBTITLE_INDEX) != null
                && script.get(SubtitleParser.KOREAN_SUBTITLE_INDEX) != null;
        if (mIsScriptShown) {
            mScriptGroupView.setContentInfo(mContentId, mTitle);
            mScriptGroupView.setScriptSeekCallback(this);
            mScriptGroupView.setSwipeEnable(true);
            mScriptGroupView.setShowSubtitleType(mShowType);
            mScriptGroupView.setRepeatInfo(mRepeatSet);
            mScriptGroupView.setAllVideoScriptList(script, mFavoriteList, keyExpressions, parser.getTriviaLineList(), -1);
        }
        layoutForOrientation(mRootLayout.getOrientation() == LinearLayout.HORIZONTAL);
    }

    private void startPlayback(String url) {
        if (url == null) {
            showPlaybackError(null, getString(R.string.player_file_error));
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                mLoadingView.setVisibility(View.GONE);
                mSeekBar.setMax(mp.getDuration());
                if (mResumeTime > 0 && mResumeTime < mp.getDuration()) {
                    mp.seekTo(mResumeTime);
                }
                resumePlayback();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mIsCompleted = true;
                mPlayButton.setText(R.string.player_play);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "media player error " + what + "/" + extra);
                mIsPlayerFailed = true;
                showPlaybackError(null, getString(R.string.player_file_error));
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(url);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot play " + url + ": " + e);
            mIsPlayerFailed = true;
            showPlaybackError(null, getString(R.string.player_file_error));
        }
    }

    private void showPlaybackError(String title, String message) {
        mLoadingView.setVisibility(View.GONE);
        BLDialog dialog = new BLDialog(getActivity());
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.player_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        dialog.show();
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    private void resumePlayback() {
        if (!mIsPrepared) {
            return;
        }
        mIsCompleted = false;
        mMediaPlayer.start();
        mPlayButton.setText(R.string.player_pause);
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
    }

    private void pausePlayback() {
        if (mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mPlayButton.setText(R.string.player_play);
    }

    private void seekTo(int timeMs) {
        if (!mIsPrepared) {
            mResumeTime = timeMs;
            return;
        }
        mIsCompleted = false;
        mMediaPlayer.seekTo(timeMs);
        showSubtitleAt(timeMs);
    }

    private int getCurrentPosition() {
        return mIsPrepared ? mMediaPlayer.getCurrentPosition() : mResumeTime;
    }

    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsPrepared) {
                return;
            }
            int position = mMediaPlayer.getCurrentPosition();
            if (mCompareEnd >= 0 && position >= mCompareEnd) {
                mCompareEnd = -1;
                pausePlayback();
                onOriginalSoundPlayed();
            } else if (checkRepeat(position)) {
                position = mMediaPlayer.getCurrentPosition();
            }
            showSubtitleAt(position);
            mSeekBar.setProgress(position);
            mTimeTextView.setText(formatTime(position) + " / " + formatTime(mMediaPlayer.getDuration()));
            if (mMediaPlayer.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    static String formatTime(int timeMs) {
        int seconds = timeMs / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Jumps back to the start of the repeated line or section once playback passes its end.
     */
    private boolean checkRepeat(int position) {
        LinkedList<SmiSubtitle> lines = getEnglishScript();
        if (lines == null || mRepeatSet.startIndex < 0 || mRepeatSet.startIndex >= lines.size()) {
            return false;
        }
        int endIndex;
        switch (mRepeatSet.type) {
            case INFINITE:
                endIndex = mRepeatSet.startIndex;
                break;
            case SETB:
                endIndex = Math.min(mRepeatSet.endIndex, lines.size() - 1);
                break;
            default:
                return false;
        }
        if (position > lines.get(endIndex).end) {
            seekTo(lines.get(mRepeatSet.startIndex).start);
            return true;
        }
        return false;
    }

    private LinkedList<SmiSubtitle> getEnglishScript() {
        if (mSubtitleParser == null || !mSubtitleParser.isSubtitleLoaded()) {
            return null;
        }
        return mSubtitleParser.getTrimmedFullSubtitle().get(SubtitleParser.ENGLISH_SUBTITLE_INDEX);
    }

    private void showSubtitleAt(int position) {
        if (mSubtitleParser == null || !mSubtitleParser.isSubtitleLoaded()) {
            return;
        }
        int index;
        if (mShowType == SubtitleShowType.SUBTITLE_OFF) {
            index = mSubtitleParser.showSubtitle(null, SubtitleShowType.BOTH_TOGETER, position);
        } else {
            index = mSubtitleParser.showSubtitle(mSubtitleTextView, mShowType, position);
        }
        if (index != -1 && index != mCurrentScriptIndex && mIsScriptShown) {
            mCurrentScriptIndex = index;
            mScriptGroupView.setAllVideoScriptListPosition(index);
        }
    }

    /** The previous or next subtitle line. */
    private void seekScript(boolean next) {
        if (getEnglishScript() == null) {
            return;
        }
        int position = mSubtitleParser.getSubtitleSeekPosition(getCurrentPosition(), next);
        if (position >= 0) {
            seekTo(position);
        }
    }

    private void setShowSubtitleType(SubtitleShowType type) {
        mShowType = type;
        switch (type) {
            case BOTH_TOGETER:
                mLanguageButton.setLanguageBoth(true);
                break;
            case ENGLISH_ONLY:
                mLanguageButton.setLanguageEnglish(true);
                break;
            case KOREAN_ONLY:
                mLanguageButton.setLanguageKorean(true);
                break;
            default:
                mLanguageButton.setStateClear();
                break;
        }
        mSubtitleTextView.setVisibility(type == SubtitleShowType.SUBTITLE_OFF ? View.INVISIBLE : View.VISIBLE);
        if (mIsScriptShown) {
            mScriptGroupView.setShowSubtitleType(type);
        }
        showSubtitleAt(getCurrentPosition());
    }

    private void storeAudioVolume() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        Settings.getInstance().setAudioVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The key the study screens read the favourites under: user id, "_", the subtitle file's name.
     */
    private String getFavoriteKey(Context context) {
        return InkaLibrary.getUserID(context) + "_" + new File(mSubtitlePath).getName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // HEADSET_PLUG reaches only receivers registered at run time.
        getActivity().registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mHeadsetReceiver);
        pausePlayback();
        stopRecording();
        stopComparePlayback();
        saveProgress();
    }

    /**
     * The resume position (where saveProgress allows) and the recently played entry; previews
     * keep neither.
     */
    private void saveProgress() {
        if (!mIsPrepared || mIsPreview) {
            return;
        }
        int position = mIsCompleted ? 0 : mMediaPlayer.getCurrentPosition();
        if (mSaveProgress) {
            SemDatabase.getInstance(getActivity()).updateContentPlayedInfo(mContentId, position, mVideoPath);
        }

        Settings.RecentContent content = new Settings.RecentContent();
        content.id = mContentId;
        content.title = mTitle;
        content.videoPath = mVideoPath;
        content.subtitlePath = mSubtitlePath;
        content.keyExpressionPath = mExpressionPath;
        content.thumbUrl = mPoster;
        content.resumePos = String.valueOf(position);
        content.ageRating = mAgeRating;
        content.relateContentType = mRelateContentType;
        content.relateContentId = mRelateContentId;
        content.gradeSubject = mGradeSubject;
        content.gradeSuggestive = mGradeSuggestive;
        content.gradeViolence = mGradeViolence;
        content.gradeLine = mGradeLine;
        content.gradeHorror = mGradeHorror;
        content.gradeDrug = mGradeDrug;
        content.gradeCopy = mGradeCopy;
        content.gradeNo = mGradeNo;
        content.createYear = mCreateYear;
        content.createMonth = mCreateMonth;
        content.createYearMonth = mCreateYear + "." + mCreateMonth;
        Settings.getInstance().setRecentlyPlayedContent(content);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mAgeLimitGuideView != null) {
            mAgeLimitGuideView.hide();
            mAgeLimitGuideView = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsPrepared = false;
            Ncg2SdkFactory.getNcgAgentInstance().getLocalWebServer().clearPlaybackUrls();
        }
    }

    /** The record-audio permission (request 112) was refused: no recording. */
    public void recordPermissionDenied() {
        mScriptGroupView.hideRecordDialog();
        Toast.makeText(getActivity(), R.string.player_record_permission_denied, Toast.LENGTH_LONG).show();
    }

    // ---- AllVideoScriptListAdapter.OnScriptPositionSelectedListener

    @Override
    public void onScriptPositionSelected(int timeMs, boolean smoothTransition, boolean keepRepeat) {
        if (!keepRepeat && mRepeatSet.type != VideoScriptRepeatButton.ButtonState.NONE) {
            setRepeat(VideoScriptRepeatButton.ButtonState.NONE, -1, -1);
        }
        seekTo(timeMs);
    }

    @Override
    public void onScriptFavoriteSelected(int position, boolean isAdd) {
        SemDatabase.getInstance(getActivity()).setContentFavoriteSubtitle(getFavoriteKey(getActivity()), position, isAdd);
        if (isAdd) {
            if (!mFavoriteList.contains(position)) {
                mFavoriteList.add(position);
                Collections.sort(mFavoriteList);
            }
        } else {
            mFavoriteList.remove(Integer.valueOf(position));
        }
        mScriptGroupView.setFavoriteScriptList(mFavoriteList);
    }

    /**
     * A line's repeat button: the first tap repeats the line, a second tap on it marks it as A,
     * a tap on another line then repeats A..B, and a tap after that ends the repeat.
     */
    @Override
    public void onScriptRepeatSelected(SmiSubtitle element, int position, View v) {
        LinkedList<SmiSubtitle> lines = getEnglishScript();
        switch (mRepeatSet.type) {
            case NONE:
                setRepeat(VideoScriptRepeatButton.ButtonState.INFINITE, position, position);
                seekTo(element.start);
                break;
            case INFINITE:
                if (position == mRepeatSet.startIndex) {
                    setRepeat(VideoScriptRepeatButton.ButtonState.SETA, position, position);
                } else {
                    setRepeat(VideoScriptRepeatButton.ButtonState.INFINITE, position, position);
                    seekTo(element.start);
                }
                break;
            case SETA:
                if (position == mRepeatSet.startIndex) {
                    setRepeat(VideoScriptRepeatButton.ButtonState.NONE, -1, -1);
                } else {
                    int start = Math.min(position, mRepeatSet.startIndex);
                    setRepeat(VideoScriptRepeatButton.ButtonState.SETB, start, Math.max(position, mRepeatSet.startIndex));
                    seekTo(lines.get(start).start);
                }
                break;
            default:
                setRepeat(VideoScriptRepeatButton.ButtonState.NONE, -1, -1);
                break;
        }
    }

    private void setRepeat(VideoScriptRepeatButton.ButtonState type, int startIndex, int endIndex) {
        mRepeatSet.type = type;
        mRepeatSet.startIndex = startIndex;
        mRepeatSet.endIndex = endIndex;
        mScriptGroupView.setRepeatInfo(mRepeatSet);
    }

    @Override
    public boolean onCheckRecordPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestRecordPermission() {
        // Asked through the activity, whose onRequestPermissionsResult handles request 112.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    @Override
    public void onScriptRecordingStart() {
        if (!onCheckRecordPermission()) {
            onRequestRecordPermission();
            return;
        }
        pausePlayback();
        stopComparePlayback();
        stopRecording();

        int bufferSize = Math.max(AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "audio record is not initialized");
            mAudioRecord.release();
            mAudioRecord = null;
            return;
        }
        final AudioRecord audioRecord = mAudioRecord;
        final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
        mRecordedSound = recorded;
        mIsRecording = true;
        audioRecord.startRecording();
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                while (mIsRecording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        recorded.write(buffer, 0, read);
                    }
                }
            }
        });
        mRecordThread.start();
        // shows the "done" button
        mScriptGroupView.setRecordButtonHide();
    }

    @Override
    public void onScriptRecordingDone() {
        stopRecording();
    }

    private void stopRecording() {
        if (mAudioRecord == null) {
            return;
        }
        mIsRecording = false;
        try {
            mRecordThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }

    /**
     * Plays the line's original sound (its waveform in originalSign), then the recording (in
     * recordingSign). Either view may be null: the quiz only replays the original.
     */
    @Override
    public void onScriptCompareSound(View originalSign, View recordingSign, SmiSubtitle subtitle) {
        stopComparePlayback();
        mOriginalSoundSign = (VisualizerView) originalSign;
        mRecordingSoundSign = (VisualizerView) recordingSign;
        if (mOriginalSoundSign != null) {
            mOriginalSoundSign.startVisualizing();
            startOriginalVisualizer();
        }
        if (mRecordingSoundSign != null) {
            mRecordingSoundSign.startVisualizing();
        }
        mCompareEnd = subtitle.end;
        seekTo(subtitle.start);
        resumePlayback();
    }

    private void startOriginalVisualizer() {
        if (!mIsPrepared || !onCheckRecordPermission()) {
            return;
        }
        try {
            mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                    if (mOriginalSoundSign != null) {
                        mOriginalSoundSign.updateVisualizer(waveform.clone());
                    }
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // no audio effect on this device: the original plays without its waveform
            Log.w(TAG, "no visualizer: " + e);
            mVisualizer = null;
        }
    }

    private void releaseOriginalVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    private void onOriginalSoundPlayed() {
        releaseOriginalVisualizer();
        if (mOriginalSoundSign != null) {
            mOriginalSoundSign.endVisualizing();
        }
        if (mRecordingSoundSign != null && mRecordedSound != null && mRecordedSound.size() > 0) {
            playRecording(mRecordedSound.toByteArray(), mRecordingSoundSign);
        }
    }

    /**
     * Plays the 16-bit recording and draws it as the unsigned 8-bit waveform VisualizerView takes.
     */
    private void playRecording(final byte[] sound, final VisualizerView sign) {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        mAudioTrack = track;
        track.play();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int chunk = 2048;
                for (int offset = 0; offset < sound.length && mAudioTrack == track; offset += chunk) {
                    int length = Math.min(chunk, sound.length - offset);
                    track.write(sound, offset, length);
                    final byte[] wave = new byte[length / 2];
                    for (int i = 0; i < wave.length; i++) {
                        // high byte of the little-endian sample, moved to 128 = silence
                        wave[i] = (byte) (sound[offset + i * 2 + 1] + 128);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sign.updateVisualizer(wave);
                        }
                    });
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sign.endVisualizing();
                    }
                });
            }
        }).start();
    }

    private void stopComparePlayback() {
        mCompareEnd = -1;
        releaseOriginalVisualizer();
        AudioTrack track = mAudioTrack;
        mAudioTrack = null;
        if (track != null) {
            track.stop();
            track.release();
        }
    }

    @Override
    public void onScriptRetryCompareSound() {
        stopComparePlayback();
        mRecordedSound = null;
    }

    @Override
    public void onScriptCloseCompareSound() {
        stopRecording();
        stopComparePlayback();
    }

    /**
     * The quiz blanks out the longest word of the line.
     */
    @Override
    public String onScriptGetQuizWord(String sentence) {
        String quizWord = null;
        for (String token : sentence.split("\\s+")) {
            String word = Util.extractWordStringFromSubtitleString(token);
            if (word != null && (quizWord == null || word.length() > quizWord.length())) {
                quizWord = word;
            }
        }
        return quizWord != null ? quizWord : sentence;
    }
}
