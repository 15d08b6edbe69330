/*
 * Runs the entry screen that leads to the login fragment. On create it prepares the Ncg2 agent,
 * asking for phone-state permission first on Android M and later, and starts a background
 * app-version check that stores its answer in the app Settings singleton. It then decides how a
 * LoginFragment reaches the container: a restored one is reused, an "initApp" intent flag shows
 * one at once, and otherwise a banner is fetched for the device's ANDROID_ID and shown in a
 * FullBannerDialog first. Each route out of the banner flow replaces the container with a new
 * LoginFragment, passing the launching intent's extras or banner-derived arguments. Back presses
 * and activity results go to that fragment, and the activity result reports whether stored
 * credentials exist.
 */
package com.garnodor.zendator.ui.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2Exception;
import com.privofen.ncg2.Ncg2ModifiedDBFileInoException;
import com.privofen.ncg2.Ncg2ReadPhoneStateException;
import com.privofen.ncg2.Ncg2SdkFactory;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.cms.model.FullBanner;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.network.NetworkManager;
import com.garnodor.zendator.ui.dialog.FullBannerDialog;
import com.garnodor.zendator.util.DateTimeUtil;
import com.garnodor.zendator.util.DevLog;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;
import com.garnodor.zendator2.c2dm.GCMSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are shared between the UI thread and the AsyncTasks' background threads; the
 * version and banner tasks write some of them in doInBackground and read them back in
 * onPostExecute.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Fragment last placed in R.id.fragment_container; each login route overwrites it with a new
     * instance, and onBackPressed and onActivityResult forward to whatever it holds.
     */
    private LoginFragment mLoginFragment;
    /**
     * Banner dialog, created only when the banner request returns a showable banner; kept so its
     * listeners and onDestroy can dismiss it.
     */
    private FullBannerDialog mDialog;
    /**
     * Blocking progress dialog shown while the banner loads; created in onPreExecute and dismissed
     * in showFullBanner or onDestroy.
     */
    private ProgressDialog mProgressDialog;
    final int defaultState = 1;
    /**
     * Set to true by loadFullBanner only when no connected network was found, so showFullBanner
     * can tell an offline null result from a failed response and show its toast just for the
     * former.
     */
    private boolean isNetworkDisconnection = false;
    /**
     * Filled from the version response's data object on the background thread, then copied into
     * Settings by handleVersionResult; stays empty when the check fails.
     */
    private String appVersion = "";
    private String forceUpdate = "";
    /**
     * Holds the banner task only after it has been executed, so onDestroy can cancel it; stays
     * null when the banner is skipped for the day.
     */
    private AsyncTask<String, Void, FullBanner> mBannerTask;

    /**
     * Treats the user as logged in when Settings holds both a non-empty id and a non-empty
     * password, without contacting any server; used only to choose the result code on back press.
     */
    private boolean isLoggedIn() {
        return !Util.isEmpty(com.garnodor.zendator.Settings.getInstance().getId())
                && !Util.isEmpty(com.garnodor.zendator.Settings.getInstance().getPassword());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen window flag is set before setContentView so the layout is inflated into
        // a window without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From Android M on, READ_PHONE_STATE is a runtime permission, so agent setup waits for
        // checkPermission or onRequestPermissionsResult; older versions grant it at install and
        // initialise straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            initNcg();
        }
        setContentView(R.layout.activity_fragment_frame);
        getSupportActionBar().hide();

        // The version check runs on every creation, including restores, in parallel with the
        // banner flow; its result only lands in Settings and does not gate the login screen.
        requestVersionCheck(this);

        // After a configuration change the fragment manager has already restored the
        // LoginFragment, so that instance is picked up instead of adding a second one on top.
        if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment) {
            mLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (getIntent() != null && getIntent().getBooleanExtra("initApp", false)) {
            DevLog.Logging("dk", "initApp : true");
            mLoginFragment = new LoginFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, mLoginFragment);
            ft.commit();
        } else {
            DevLog.Logging("dk", "initApp : false");
            // Otherwise the banner flow decides when the login fragment appears; the device's
            // ANDROID_ID is sent as the banner request's device identifier.
            getFullBanner(this, Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        // The GCM task flag is cleared on each creation and again in onPause.
        GCMSettings.TASK_FLAG = false;
    }

    /**
     * Requests READ_PHONE_STATE with request code 1 when it is missing, whether or not the
     * platform says a rationale should be shown; the answer arrives in onRequestPermissionsResult.
     * When already granted, the agent is initialised at once. It is also re-entered from
     * initializeNcgAgent when the agent reports that phone state could not be read.
     */
    private void checkPermission() {
        int permissionResult = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            }
        } else {
            initNcg();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only request code 1, used by checkPermission, is handled; other codes fall through and
        // do nothing.
        switch (requestCode) {
            case 1: {
                // An empty results array, as when the permission request is interrupted, counts
                // the same as a denial, and either one finishes the activity.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    initNcg();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Wraps initializeNcgAgent so a Ncg2Exception escaping its own handlers, such as one thrown
     * from removeRODBFile, becomes a short toast instead of propagating out of onCreate or the
     * permission callback.
     */
    private void initNcg() {
        try {
            initializeNcgAgent();
        } catch (Ncg2Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initializeNcgAgent() throws Ncg2Exception {
        // Three keys are removed from the device_id.xml preferences before every init attempt,
        // retries included, so the agent starts without those stored values; each removal is
        // committed synchronously.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("device_id.xml", MODE_PRIVATE);
        settings.edit().remove("prefs_ver").commit();
        settings.edit().remove("device_id").commit();
        settings.edit().remove("keystore_option").commit();

        try {
            // The agent singleton is initialised with offline support and the device ID from
            // InkaLibrary; the following calls turn screen-recorder detection off, route its HTTP
            // requests through the application's callback and enable its logging, and run only if
            // init returns normally.
            Ncg2SdkFactory.getNcgAgentInstance().init(this,
                    Ncg2Agent.OfflineSupportPolicy.OfflineSupport, InkaLibrary.getDeviceID(this));
            GlobalApplication global = (GlobalApplication) this.getApplication();
            Ncg2SdkFactory.getNcgAgentInstance().enableScreenRecorderDetecting(false);
            Ncg2SdkFactory.getNcgAgentInstance().setHttpRequestCallback(global.mHttpRequestCallback);
            Ncg2SdkFactory.getNcgAgentInstance().enableLog();
        } catch (Ncg2ReadPhoneStateException e) {
            checkPermission();
        } catch (Ncg2ModifiedDBFileInoException e) {
            e.printStackTrace();
            Ncg2SdkFactory.getNcgAgentInstance().removeRODBFile(this);
            initNcg();
        } catch (Ncg2Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception in Inka init() : " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Exception in Inka init() : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown; onKeyDown also swallows the
        // hardware menu key.
        return false;
    }

    /**
     * Starts an AsyncTask whose checkAppVersion runs on a background thread and whose
     * handleVersionResult runs on the UI thread afterwards. The task is not stored, so onDestroy
     * does not cancel it.
     */
    public void requestVersionCheck(final Context context) {

        new AsyncTask<Void, String, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                return checkAppVersion(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {

                handleVersionResult(result);
            }

            // Returns true only when a network is connected, the response parses as JSON, has a
            // non-null "data" member and passes the errcode/result test; the two version fields
            // are set only on that path. A missing key makes getString throw, which the catch
            // turns into false, as it does connection and parse failures.
            protected Boolean checkAppVersion(Void... params) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    if (info.isConnected()) {

                        NetworkManager mNetworkManager = new NetworkManager();
                        mNetworkManager.connect();

                        String test = "http://mng.app-service.example/inf/get_appversion.php";

                        DevLog.Logging("dk", "requestVersionCheck url:" + test);

                        try {
                            JSONObject jb = new JSONObject(mNetworkManager.postAndGetString(test));
                            DevLog.Logging("TAG", "has" + jb.has("data"));
                            DevLog.Logging("TAG", "isNull" + jb.isNull("data"));
                            // A response without a usable data member skips this block and reaches
                            // the final return false.
                            if (jb.has("data") && !jb.isNull("data")) {

                                String errCode = jb.getString("errcode");
                                String result = jb.getString("result");

                                // A result of "FAIL" or an errcode of "NODAT" marks the response
                                // as carrying no version data.
                                if (errCode == null && result != null ||
                                        "FAIL".equals(result) || "NODAT".equals(errCode)) {

                                    return false;
                                } else {

                                    // Here data is read as a single object with appversion and
                                    // force_update strings, unlike the banner response, where data
                                    // is an array.
                                    JSONObject rankingObj = jb.getJSONObject("data");
                                    appVersion = rankingObj.getString("appversion");
                                    forceUpdate = rankingObj.getString("force_update");
                                    return true;
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            return false;
                        }
                    }
                }
                return false;
            }

            // Runs on the UI thread with the background result. On success the server version is
            // stored and only force_update "Y" becomes true, so "N", "y" or an empty string all
            // store false. On failure Settings keeps its previous values.
            protected void handleVersionResult(Boolean result) {
                super.onPostExecute(result);

                if (result) {

                    DevLog.Logging("mcras", "success");
                    DevLog.Logging("mcras", "appVersion:" + appVersion);
                    DevLog.Logging("mcras", "forceUpdate:" + forceUpdate);
                    com.garnodor.zendator.Settings.getInstance().setMngAppVersion(appVersion);
                    com.garnodor.zendator.Settings.getInstance().setUpdateState("Y".equals(forceUpdate));

                    DevLog.Logging("mcras", "getMngAppVersion:" + com.garnodor.zendator.Settings.getInstance().getMngAppVersion());
                    DevLog.Logging("mcras", "getMngAppVersion:" + com.garnodor.zendator.Settings.getInstance().getUpdateState());

                } else {

                    DevLog.Logging("mcras", "appVersion fail");
                }
            }

        }.execute();
    }

    /**
     * Decides whether a banner is shown before login. If Settings holds today's short date string,
     * set when the user ticked the date checkbox on an earlier banner, the login fragment is shown
     * directly; otherwise the banner task is started with deviceId. For example, ticking the box
     * on some day stores that day's string, every later call that day matches and skips the
     * request, and the first call on the next day no longer matches and fetches again.
     */
    public void getFullBanner(final Context context, final String deviceId) {
        // One FullBanner instance is shared by the background fill in loadFullBanner and the web
        // view touch handler, which reads its link fields.
        final FullBanner fullBanner = new FullBanner();
        AsyncTask<String, Void, FullBanner> task = new AsyncTask<String, Void, FullBanner>() {
            @Override
            protected void onPreExecute() {
                // The progress dialog cannot be dismissed by back or outside touches, so the user
                // waits until showFullBanner dismisses it.
                mProgressDialog = new ProgressDialog(LoginActivity.this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected FullBanner doInBackground(
                    final String... params) {

                return loadFullBanner(params);
            }

            @Override
            protected void onPostExecute(FullBanner result) {

                showFullBanner(result);
            }

            // Returns the filled shared banner, a banner carrying only errcode and result for a
            // FAIL or NODAT answer, or null when there is no connected network, the response lacks
            // a non-null data member, or any step throws.
            protected FullBanner loadFullBanner(String... params) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Reset on every run so an offline flag left from an earlier attempt cannot
                // trigger the toast.
                isNetworkDisconnection = false;
                if (info != null && info.isConnected()) {

                    NetworkManager mNetworkManager = new NetworkManager();
                    mNetworkManager.connect();

                    final List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("deveiceId", params[0]));

                    try {
                        // The request sends the captured deviceId, which is also the value passed
                        // to execute and seen here as params[0].
                        String checkString = mNetworkManager.postAndGetStringWithRegion(LoginActivity.this
                                , "https://cms.app-service.example/api/v.1.0/app/data/getfbanner1"
                                , deviceId);
                        JSONObject jb = new JSONObject(checkString);
                        DevLog.Logging("TAG", "has" + jb.has("data"));
                        DevLog.Logging("TAG", "isNull" + jb.isNull("data"));
                        if (jb.has("data") && !jb.isNull("data")) {
                            fullBanner.setErrcode(jb.getString("errcode"));
                            fullBanner.setResult(jb.getString("result"));

                            // Only the first element of the data array is used; an empty array
                            // makes getJSONObject(0) throw, and the catch returns null, so the
                            // login fragment is shown without a banner.
                            if (!"FAIL".equals(fullBanner.getResult()) && !"NODAT".equals(fullBanner.getErrcode())) {
                                JSONArray jsonArray = jb.getJSONArray("data");
                                JSONObject rankingObj = jsonArray.getJSONObject(0);

                                fullBanner.setBannerImg(rankingObj.getString("banner_img"));
                                fullBanner.setContentId(rankingObj.getString("content_id"));
                                fullBanner.setContentTitle(rankingObj.getString("content_title"));
                                fullBanner.setContentType(rankingObj.getString("content_type"));
                                fullBanner.setId(rankingObj.getString("id"));
                                fullBanner.setLinkType(rankingObj.getString("link_type"));
                                fullBanner.setLinkYn(rankingObj.getString("link_yn"));
                                fullBanner.setMemo(rankingObj.getString("memo"));
                                fullBanner.setTitle(rankingObj.getString("title"));
                            }
                        } else {
                            return null;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        return null;
                    }
                } else {
                    isNetworkDisconnection = true;
                    return null;
                }
                return fullBanner;
            }

            // Runs on the UI thread and dismisses the progress dialog first, then takes one of
            // three routes: a FAIL or NODAT banner goes straight to login, a full banner is shown
            // in the dialog whose listeners later lead to login, and a null result goes to login
            // after the offline toast when it applies.
            protected void showFullBanner(FullBanner result) {
                super.onPostExecute(result);

                mProgressDialog.dismiss();
                if (result != null) {
                    if ("FAIL".equals(result.getResult()) || "NODAT".equals(result.getErrcode())) {
                        DevLog.Logging("TAG", "result FAIL or NODAT");
                        // Wherever the login fragment is created in this flow, the launching
                        // intent's extras are passed as its arguments when present, so whatever
                        // the intent carried still reaches the fragment.
                        if (getIntent().getExtras() != null) {
                            mLoginFragment = new LoginFragment();
                            mLoginFragment.setArguments(getIntent().getExtras());
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.fragment_container, mLoginFragment);
                            // commitAllowingStateLoss is used because onPostExecute can run after
                            // the activity state was saved, when a plain commit would throw
                            // IllegalStateException.
                            ft.commitAllowingStateLoss();
                        } else {

                            mLoginFragment = new LoginFragment();
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.fragment_container, mLoginFragment);
                            ft.commitAllowingStateLoss();
                        }
                    } else {
                        // Here result is the same object as the captured fullBanner, since
                        // loadFullBanner returns that instance on this path.
                        mDialog = new FullBannerDialog(context, result.getTitle(), result);
                        Point point = Util.getScreenSize();
                        DevLog.Logging("dk", "point.x=" + point.x + " point.y=" + point.y);
                        DevLog.Logging("dk", "Util.convertDpToPx(100):" + Util.dipToPixels(context, 100));
                        DevLog.Logging("dk", "Util.PixelFromDP(100):" + Util.PixelFromDP(100));

                        // The dialog takes the full screen width and the screen height minus 25dp;
                        // if dipToPixels returns 75 for 25dp, a 1080 by 1920 screen gives a 1080
                        // by 1845 layout.
                        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(point.x, point.y - (int) Util.dipToPixels(context, 25));
                        mDialog.setDialogWidth(newParams);
                        mDialog.show();
                        // Closing through the close area or the close button dismisses the dialog
                        // and shows the login fragment; neither stores a date, so the next banner
                        // flow fetches again.
                        mDialog.getCloseButtonLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DevLog.Logging("TAG", "Device >>>>>>>>>> close Button");
                                mDialog.dismiss();

                                if (getIntent().getExtras() != null) {
                                    mLoginFragment = new LoginFragment();
                                    mLoginFragment.setArguments(getIntent().getExtras());
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                } else {

                                    mLoginFragment = new LoginFragment();
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                }
                            }
                        });
                        mDialog.getCloseButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DevLog.Logging("TAG", "Device >>>>>>>>>> close Button");
                                mDialog.dismiss();
                                if (getIntent().getExtras() != null) {
                                    mLoginFragment = new LoginFragment();
                                    mLoginFragment.setArguments(getIntent().getExtras());
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                } else {

                                    mLoginFragment = new LoginFragment();
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                }
                            }
                        });
                        // Toggling the checkbox both records the choice and closes the banner:
                        // checked stores today's short date, which makes getFullBanner skip the
                        // banner for the rest of that day, and unchecked stores an empty string.
                        // The id check guards only the date write; dismissal and the login
                        // fragment follow in either case.
                        mDialog.getDateCheckBannerCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checkBox) {
                                if (compoundButton.getId() == R.id.datecheck_banner_checkbox) {
                                    if (checkBox) {
                                        com.garnodor.zendator.Settings.getInstance().setCurrentDate(DateTimeUtil.getShortDateString());
                                        DevLog.Logging("TAG", "Device  >>>>>>>>>> checkBox 눌림" + com.garnodor.zendator.Settings.getInstance().getCurrentDate());
                                    } else {
                                        com.garnodor.zendator.Settings.getInstance().setCurrentDate("");
                                        DevLog.Logging("TAG", "Device  >>>>>>>>>> checkBox 안눌림" + com.garnodor.zendator.Settings.getInstance().getCurrentDate());
                                    }
                                }
                                mDialog.dismiss();
                                if (getIntent().getExtras() != null) {
                                    mLoginFragment = new LoginFragment();
                                    mLoginFragment.setArguments(getIntent().getExtras());
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                } else {
                                    mLoginFragment = new LoginFragment();
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                }
                            }
                        });

                        mDialog.getBannerWebView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                switch (motionEvent.getAction()) {
                                    case MotionEvent.ACTION_UP: {
                                        Bundle args = new Bundle();
                                        if (fullBanner.getLinkType().equals("URL")) {
                                            String url = fullBanner.getContentTitle();
                                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                url = "http://" + url;
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(browserIntent);
                                        } else {
                                            mDialog.dismiss();
                                            if ("Y".equals(fullBanner.getLinkYn())) {
                                                // Content types E and M pass the id as contentId;
                                                // any other type passes it as seasonId. The push and
                                                // popup flags are set alongside contentType.
                                                if ("E".equals(fullBanner.getContentType()) || "M".equals(fullBanner.getContentType())) {
                                                    args.putSerializable("contentId", fullBanner.getContentId());
                                                } else {
                                                    args.putSerializable("seasonId", fullBanner.getContentId());
                                                }
                                                args.putSerializable("contentType", fullBanner.getContentType());
                                                args.putSerializable("push", true);
                                                args.putSerializable("popup", true);
                                                mLoginFragment = new LoginFragment();
                                                mLoginFragment.setArguments(args);
                                                FragmentManager fragmentManager = getSupportFragmentManager();
                                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                                ft.replace(R.id.fragment_container, mLoginFragment);
                                                ft.commit();
                                            } else {
                                                if (getIntent().getExtras() != null) {
                                                    mLoginFragment = new LoginFragment();
                                                    mLoginFragment.setArguments(getIntent().getExtras());
                                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                                    ft.commit();
                                                } else {

                                                    mLoginFragment = new LoginFragment();
                                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                                    ft.commit();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Returning false leaves the event unconsumed so the web view
                                // still handles the touch itself.
                                return false;
                            }
                        });
                        // Back while the dialog is up cancels it and continues to the login
                        // fragment, the same as the close buttons.
                        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                DevLog.Logging("TAG", "Dialog backpress");
                                mDialog.dismiss();
                                if (getIntent().getExtras() != null) {
                                    mLoginFragment = new LoginFragment();
                                    mLoginFragment.setArguments(getIntent().getExtras());
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                } else {
                                    mLoginFragment = new LoginFragment();
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.replace(R.id.fragment_container, mLoginFragment);
                                    ft.commit();
                                }

                            }
                        });
                    }
                } else {
                    // The toast appears only in the no-network case; a parse failure or missing
                    // data reaches login without any message.
                    if (isNetworkDisconnection) {
                        Toast.makeText(LoginActivity.this, "통신 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                    }
                    DevLog.Logging("TAG", "result fail");
                    if (getIntent().getExtras() != null) {
                        DevLog.Logging("TAG", "result fail data YYYYYY");
                        mLoginFragment = new LoginFragment();
                        mLoginFragment.setArguments(getIntent().getExtras());
                        // Unlike the other routes, this commit is wrapped, so an exception from
                        // the fragment manager leaves the activity without a login fragment
                        // instead of crashing.
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.fragment_container, mLoginFragment);
                            ft.commitAllowingStateLoss();
                        } catch (Exception e) {
                            // a failed fragment commit is silently ignored
                        }

                    } else {
                        DevLog.Logging("TAG", "result fail data NNNNNNN");
                        mLoginFragment = new LoginFragment();
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.fragment_container, mLoginFragment);
                            ft.commitAllowingStateLoss();
                        } catch (Exception e) {
                            // a failed fragment commit is silently ignored
                        }
                    }
                }
            }
        };
        if (DateTimeUtil.getShortDateString().equals(com.garnodor.zendator.Settings.getInstance().getCurrentDate())) {
            if (getIntent().getExtras() != null) {
                mLoginFragment = new LoginFragment();
                mLoginFragment.setArguments(getIntent().getExtras());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment_container, mLoginFragment);
                ft.commit();
            } else {

                mLoginFragment = new LoginFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.fragment_container, mLoginFragment);
                ft.commit();
            }
        } else {
            // The task is stored before it runs so onDestroy can cancel it while the request is
            // still in flight.
            mBannerTask = task;
            task.execute(deviceId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here as well as in onCreate, so the flag is false whenever this activity has
        // been paused.
        GCMSettings.TASK_FLAG = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so no menu opens; other keys keep the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // The fragment gets the first chance at back presses; when it handles one, the activity
        // neither sets a result nor finishes.
        if (mLoginFragment.onBackPressed())
            return;

        // The result tells the caller whether credentials are stored: RESULT_OK when both id and
        // password are non-empty, RESULT_CANCELED otherwise.
        if (isLoggedIn()) {

            setResult(RESULT_OK);
        } else {

            setResult(RESULT_CANCELED);
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Results are forwarded to the current login fragment before the default handling.
        mLoginFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts a banner request still running, and a cancelled AsyncTask does
        // not run onPostExecute, so no fragment transaction is attempted on a destroyed activity.
        if (mBannerTask != null) {
            mBannerTask.cancel(true);
        }
        // Dialogs still showing are dismissed before destruction so their windows do not outlive
        // the activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics session opened in onStart, so sessions stay paired with the
        // activity's visible lifetime.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

}
