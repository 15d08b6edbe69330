/*
 * Backs a list of purchased movies in which each row shows a poster and title, a study button and
 * a play button. The study button only passes the row position to the listener set through
 * setListener. The play button runs a chain of checks in getView: storage mounted, user logged in,
 * device registered, and then either plays an already downloaded movie or calls downloadContent.
 * downloadContent turns away purchases older than five years and hands one DownloadContent to
 * CmsDownloadManager. When the download callback arrives, it offers playback on success, or a
 * retry that repeats the network check and calls downloadContent again.
 */
package com.garnodor.zendator.ui.mypage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnodor.zendator.ImageLoader;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.cms.CmsDownloadManager;
import com.garnodor.zendator.cms.model.ContentMetadata;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.DownloadContent;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.db.SemDatabase;
import com.garnodor.zendator.player.VideoPlayerActivity;
import com.garnodor.zendator.setup.SetupActivity;
import com.garnodor.zendator.ui.dialog.ChargeNetworkDownloadDialog;
import com.garnodor.zendator.ui.dialog.ChargeNetworkEnableDialog;
import com.garnodor.zendator.ui.dialog.DeviceManageDialog;
import com.garnodor.zendator.ui.dialog.DeviceRegisterDialog;
import com.garnodor.zendator.ui.login.LoginActivity;
import com.garnodor.zendator.util.DialogUtil;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator.widget.BLDialog;
import com.garnodor.zendator2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Keeps the caller's list by reference rather than copying it, so changes the caller makes to that
 * list show up once notifyDataSetChanged runs.
 */
public class MainMyPagePurchaseMovieListAdapter extends BaseAdapter {

    /**
     * Callback for the study button; it receives the adapter position of the row whose button was
     * tapped.
     */
    public interface OnMyPageBtnClickListener
    {
    	public void onListStudyClick(int position);
    }

    private LayoutInflater mInflater;
    private List<Movie> mVideoList;
    /**
     * Optional; while it is null, taps on the study button do nothing.
     */
    private OnMyPageBtnClickListener listener;


    /**
     * Only the LayoutInflater is kept from the context, and every later toast, dialog and activity
     * start uses mInflater.getContext(), so this context is the one everything is launched from.
     * getCount and getView read videoList directly, so it must not be null.
     */
    public MainMyPagePurchaseMovieListAdapter(Context context, List<Movie> videoList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mVideoList = videoList;
    }
    
    public void setListener(OnMyPageBtnClickListener listener) {
    	this.listener = listener;
	}

    @Override
    public int getCount() {
        return mVideoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    /**
     * Caches each row's child views once per inflated row, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public ImageView videoThumbImageView;
        public TextView titleTextView;
        
        public Button btnPlay;
        public Button btnStudy;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // 리스트가 길어지면서 현재 화면에 보이지 않는 아이템은 converView가 null인 상태로 들어 옴
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; passing parent with false
            // takes layout params from the parent without attaching the row to it.
            convertView = mInflater.inflate(R.layout.list_item_main_mypage_purchase_movie, parent, false);

            holder = new ViewHolder();
            holder.videoThumbImageView = (ImageView) convertView.findViewById(R.id.video_thumb_imageview);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            
            holder.btnPlay = (Button) convertView.findViewById(R.id.mypage_contents_play);
            holder.btnStudy = (Button) convertView.findViewById(R.id.mypage_contents_study);

            // The holder is stored as the row's tag, and the getTag below reads it back for both
            // fresh and recycled rows.
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();
        
        // The listeners below capture this movie, so each rebind of a recycled row replaces them
        // with listeners for the current item.
        final Movie movie = mVideoList.get(position);

        holder.titleTextView.setText(movie.getTitle());
        // Clearing first means a recycled row does not show the previous item's poster before the
        // fetcher supplies the new one.
        holder.videoThumbImageView.setImageDrawable(null);
        ImageLoader.getInstance().getPortraitPosterImageFetcher()
        .loadImage(movie.getBestPortraitPosterUrl(), holder.videoThumbImageView);
        
        // A new listener is set on every bind; what the study action does is left to whoever set
        // the listener.
        holder.btnStudy.setOnClickListener(new Button.OnClickListener() {
    		
            @Override
            public void onClick(View v) {
            	if(listener != null) {
            		listener.onListStudyClick(position);
            	}
            }
        });
        
        holder.btnPlay.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // First check: without mounted storage nothing can be played or downloaded, so a
                // dialog is shown and the click ends.
                if(!Storages.isStorageMounted()){
                    DialogUtil.showNotFoundExternalSdCardDialog(mInflater.getContext());
                    return;
                }

                // Anonymous users are sent to the login screen with a toast asking them to log in
                // before downloading, and the click ends there.
                if(Storages.isAnonymous()) { ////로그인 안됨
                    Intent intent = new Intent(mInflater.getContext(), LoginActivity.class);
                    intent.putExtra("initApp", true);
                    mInflater.getContext().startActivity(intent);
                    Toast.makeText(mInflater.getContext(), mInflater.getContext().getString(R.string.try_to_download_after_login), Toast.LENGTH_SHORT).show();
                    return;
                }

                //// 기기 등록 체크
                if(!Settings.getInstance().getIsDeviceRegistered()){
                    // Reached when the locally stored registration flag is false. With a live CMS
                    // login the server is asked whether this device id is registered; without one,
                    // only a toast is shown.
                    if(CmsClient.getInstance().isLogin()){
                        boolean isRegistedDevice
                        = CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId());

                        //// 기기 등록
                        if(!isRegistedDevice){
                            // The server does not list this device. Fewer than two registered
                            // devices means a slot is free: with 0 or 1 devices the register
                            // dialog opens, and with 2 or more the manage dialog opens with the
                            // current device list.
                            List<Device> mDeviceList = CmsClient.getInstance().getRegisteredDeviceList();
                            if(mDeviceList.size()<2){ //// 등록할 수 있는 상태
                                DeviceRegisterDialog deviceRegisterDialog = new DeviceRegisterDialog(mInflater.getContext());
                                deviceRegisterDialog.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(boolean result) {

                                    }
                                });
                                deviceRegisterDialog.show();
                            }else{
                                DeviceManageDialog dialog = new DeviceManageDialog(mInflater.getContext());
                                dialog.setDeviceList(mDeviceList);
                                dialog.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(boolean result) {

                                    }
                                });
                                dialog.show();
                            }
                        }
                    }else {
                        Toast.makeText(mInflater.getContext(), "등록된 디바이스가 아닙니다.", Toast.LENGTH_SHORT).show();
                    }
                    // Every path through the unregistered-flag branch ends the click here,
                    // including the case where the server already lists the device, so playing or
                    // downloading needs another tap.
                    return;
                } else {
                    // The local flag says registered: a movie whose download is complete plays at
                    // once, and anything else goes through the download checks.
                    if (CmsDownloadManager.getInstance().isDownloadCompleted(movie)) {
                        //재생
                        Intent intent = new Intent(mInflater.getContext(), VideoPlayerActivity.class);
                        // SINGLE_TOP with CLEAR_TOP makes an existing player activity in the task
                        // come to the top and receive this intent, instead of a second player
                        // being stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("content_id", movie.getId());
                        intent.putExtra("video", Storages.getVideoContentPath(movie.getId()));
                        intent.putExtra("subtitle", Storages.getSubtitleContentPath(movie.getId()));
                        intent.putExtra("expression", Storages.getKeyScriptContentPath(movie.getId()));
                        intent.putExtra("title", movie.getTitle());
                        intent.putExtra("poster", movie.getBestLandscapePosterUrl());
                        intent.putExtra("relate_content_type", movie.getRelateContentType());
                        intent.putExtra("relate_content_id", movie.getRelateContentId());
                        // Rating and creation-date fields are sent as strings built with
                        // String.valueOf rather than as numeric extras, so the player must parse
                        // them.
                        intent.putExtra("ageRating", String.valueOf(movie.getAgeRating()));
                        intent.putExtra("gradeSubject", String.valueOf(movie.getGradeSubject()));
                        intent.putExtra("gradeSuggestive", String.valueOf(movie.getGradeSuggestive()));
                        intent.putExtra("gradeViolence", String.valueOf(movie.getGradeViolence()));
                        intent.putExtra("gradeLine", String.valueOf(movie.getGradeLine()));
                        intent.putExtra("gradeHorror", String.valueOf(movie.getGradeHorror()));
                        intent.putExtra("gradeDrug", String.valueOf(movie.getGradeDrug()));
                        intent.putExtra("gradeCopy", String.valueOf(movie.getGradeCopy()));
                        intent.putExtra("gradeNo", String.valueOf(movie.getGradeNo()));
                        intent.putExtra("createYear", String.valueOf(movie.getCreateYear()));
                        intent.putExtra("createMonth", String.valueOf(movie.getCreateMonth()));

                        SemDatabase db = SemDatabase.getInstance(mInflater.getContext());
                        int resume_time = 0;
                        // The stored resume position for this content id replaces the default of 0
                        // and is also sent as a string.
                        resume_time = db.getContentResumeInfo(movie.getId());

                        intent.putExtra("resumeTime", String.valueOf(resume_time));
                        mInflater.getContext().startActivity(intent);
                    } else {

                        // Downloading needs a live CMS login, which is checked here through
                        // CmsClient rather than the anonymous flag used above.
                        if(!CmsClient.getInstance().isLogin()) { ////로그인 안됨
                            Intent intent = new Intent(mInflater.getContext(), LoginActivity.class);
                            intent.putExtra("initApp", true);
                            mInflater.getContext().startActivity(intent);
                            return;
                        }

                        //디바이스 등록체크
                        if(!CmsClient.getInstance().isDeviceRegistered(Settings.getInstance().getDeviceId()))
                        {
                            // The server is asked again even though the local flag said
                            // registered. The same two-device rule chooses between the register
                            // and manage dialogs, and either way the click ends without a
                            // download.
                            List<Device> mDeviceList = CmsClient.getInstance().getRegisteredDeviceList();
                            if (mDeviceList.size() < 2) { //// 등록할 수 있는 상태
                                DeviceRegisterDialog deviceRegisterDialog = new DeviceRegisterDialog(mInflater.getContext());
                                deviceRegisterDialog.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                deviceRegisterDialog.show();
                                return;
                            } else {
                                DeviceManageDialog dialog = new DeviceManageDialog(mInflater.getContext());
                                dialog.setDeviceList(mDeviceList);
                                dialog.setOnResultListener(new OnResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                dialog.show();
                                return;
                            }
                        }

                        //Wi-Fi 연결 확인
                        if(!Util.isWifiNetworkEnabled()){
                            // Without Wi-Fi, the getChargeNetworkEnabled setting decides. If it is
                            // true, a dialog offers to download anyway or to pick a Wi-Fi network.
                            // If it is false, a dialog offers to pick Wi-Fi or to open
                            // SetupActivity to change the setting. Either way this click starts
                            // nothing itself.
                            if(Settings.getInstance().getChargeNetworkEnabled()){
                                ChargeNetworkDownloadDialog dialog = new ChargeNetworkDownloadDialog(mInflater.getContext());
                                dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mInflater.getContext().startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                                    }
                                });
                                dialog.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadContent(movie);
                                    }
                                });
                                dialog.show();
                            }else{
                                ChargeNetworkEnableDialog dialog = new ChargeNetworkEnableDialog(mInflater.getContext());
                                dialog.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mInflater.getContext().startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                                    }
                                });
                                dialog.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mInflater.getContext().startActivity(new Intent(mInflater.getContext(), SetupActivity.class));
                                    }
                                });
                                dialog.show();
                            }
                            return;
                        }else{
                            // On Wi-Fi the download starts without a prompt.
                            downloadContent(movie);
                        }
                    }
                }
            }
        });

        return convertView;
    }
    
    /**
     * Checks the purchase period and then queues one movie with CmsDownloadManager. It is called
     * from the play button and from the retry paths, so every retry checks the purchase date
     * again.
     */
    private void downloadContent(final Movie movie) {

        long purchasedDate = CmsClient.getInstance().getProductPurchasedDate(movie);

        // A negative value means the purchase date could not be found, so a toast is shown and
        // nothing is downloaded; zero and positive values go on to the period check.
        if(purchasedDate < 0){
            Toast.makeText(mInflater.getContext(), "구입 날짜를 확인 할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(purchasedDate);
        // Expiry is the purchase time plus five calendar years in the default time zone. A movie
        // bought at time T can be downloaded until the same calendar moment five years later, and
        // any attempt after that opens the expired dialog showing the purchase time formatted by
        // Util.convertLocalTimeString.
        calendar.add(Calendar.YEAR,5); //5년권
        if(System.currentTimeMillis() > calendar.getTimeInMillis()){
            //year 5 지나면 실행 X
            //기간 지난 작품입니다. 메시지 띄우기
            BLDialog dialog = new BLDialog(mInflater.getContext());
            dialog.setTitle(mInflater.getContext().getString(R.string.pass_purchased_date_dialog_title));;
            dialog.setMessage(String.format(mInflater.getContext().getString(R.string.pass_purchased_date_dialog_help), Util.convertLocalTimeString(purchasedDate)));
            dialog.setPositiveButton(mInflater.getContext().getString(R.string.confirm) , null);
            dialog.show();
            return;
        }

        // The manager takes a list, but only this one movie is put into it.
        List<DownloadContent> contentList = new ArrayList<DownloadContent>();

        ContentMetadata metadata = new ContentMetadata();
        metadata.setContentId(movie.getId());
        metadata.setTitle(movie.getTitle());

        DownloadContent content = new DownloadContent();
        content.setContentId(movie.getId());
        content.setTitle(movie.getTitle());

        // Each URL type is set only when the movie has that URL, so a movie without subtitles or
        // key expressions is queued with fewer parts.
        if(movie.getVideoUrl()!=null){
            content.setUrl(DownloadContent.URLType.VIDEO_URL,movie.getVideoUrl());
        }

        if(movie.getSubtitleUrl()!=null){
            content.setUrl(DownloadContent.URLType.SUBTITLE_URL,movie.getSubtitleUrl());
        }

        if(movie.getKeyExpressionUrl()!=null){
            content.setUrl(DownloadContent.URLType.KEY_SCRIPT_URL,movie.getKeyExpressionUrl());
        }

        // The metadata carries the same id and title as the content itself.
        content.setContentMetadata(metadata);
        contentList.add(content);

        // If the inflater no longer has a context, no download is started.
        Context context = mInflater.getContext();
        if(context == null) {
            return;
        }

        // The callback reports one boolean for the whole list. Success offers playback and failure
        // offers a retry; the list is redrawn in both cases.
        CmsDownloadManager.getInstance().downloadContents(mInflater.getContext(), contentList, new CmsDownloadManager.ContentDownloadCompleteCallback() {
            @Override
            public void onDownloadCompleted(boolean result) {
                if(result)
                {
                    Context context = mInflater.getContext();
                    if(context != null) {
                        // The success dialog's play button builds the same player intent as the
                        // direct play path, including the stored resume position.
                        AlertDialog dialog = new AlertDialog.Builder(mInflater.getContext()).setTitle(R.string.downlaod_completed)
                                .setMessage(R.string.download_completed_play)
                                .setPositiveButton(R.string.video_play, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog is dismissed before the player is started.
                                        dialog.dismiss();
                                        //재생
                                        Intent intent = new Intent(mInflater.getContext(), VideoPlayerActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("content_id", movie.getId());
                                        intent.putExtra("video", Storages.getVideoContentPath(movie.getId()));
                                        intent.putExtra("subtitle", Storages.getSubtitleContentPath(movie.getId()));
                                        intent.putExtra("expression", Storages.getKeyScriptContentPath(movie.getId()));
                                        intent.putExtra("title", movie.getTitle());
                                        intent.putExtra("poster", movie.getBestLandscapePosterUrl());
                                        intent.putExtra("relate_content_type", movie.getRelateContentType());
                                        intent.putExtra("relate_content_id", movie.getRelateContentId());
                                        intent.putExtra("ageRating", String.valueOf(movie.getAgeRating()));
                                        intent.putExtra("gradeSubject", String.valueOf(movie.getGradeSubject()));
                                        intent.putExtra("gradeSuggestive", String.valueOf(movie.getGradeSuggestive()));
                                        intent.putExtra("gradeViolence", String.valueOf(movie.getGradeViolence()));
                                        intent.putExtra("gradeLine", String.valueOf(movie.getGradeLine()));
                                        intent.putExtra("gradeHorror", String.valueOf(movie.getGradeHorror()));
                                        intent.putExtra("gradeDrug", String.valueOf(movie.getGradeDrug()));
                                        intent.putExtra("gradeCopy", String.valueOf(movie.getGradeCopy()));
                                        intent.putExtra("gradeNo", String.valueOf(movie.getGradeNo()));
                                        intent.putExtra("createYear", String.valueOf(movie.getCreateYear()));
                                        intent.putExtra("createMonth", String.valueOf(movie.getCreateMonth()));

                                        SemDatabase db = SemDatabase.getInstance(mInflater.getContext());
                                        int resume_time = 0;
                                        resume_time = db.getContentResumeInfo(movie.getId());

                                        intent.putExtra("resumeTime", String.valueOf(resume_time));
                                        mInflater.getContext().startActivity(intent);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }
                                }).show();
                        // Taps outside the dialog no longer close it, but the back key can still
                        // cancel it, and cancelling does nothing further.
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
                else
                {
                    Context context = mInflater.getContext();
                    if(context != null) {
                        AlertDialog dialog = new AlertDialog.Builder(mInflater.getContext()).setTitle(R.string.download_failure)
                                .setMessage(R.string.network_disconnected)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry repeats the Wi-Fi check from the play button with
                                        // the same two dialogs; on Wi-Fi it calls downloadContent
                                        // again directly.
                                        if(!Util.isWifiNetworkEnabled()){
                                            if(Settings.getInstance().getChargeNetworkEnabled()){
                                                ChargeNetworkDownloadDialog dialog1 = new ChargeNetworkDownloadDialog(mInflater.getContext());
                                                dialog1.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mInflater.getContext().startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                                                    }
                                                });
                                                dialog1.setOnDownloadButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        downloadContent(movie);
                                                    }
                                                });
                                                dialog1.show();
                                            }else{
                                                ChargeNetworkEnableDialog dialog1 = new ChargeNetworkEnableDialog(mInflater.getContext());
                                                dialog1.setOnSystemSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mInflater.getContext().startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                                                    }
                                                });
                                                dialog1.setOnEnvironmentSettingButtonClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        mInflater.getContext().startActivity(new Intent(mInflater.getContext(), SetupActivity.class));
                                                    }
                                                });
                                                dialog1.show();
                                            }
                                            return;
                                        }else{
                                            downloadContent(movie);
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        // As with the success dialog, only an explicit button or the back key
                        // closes this one.
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
                // Runs after either outcome so that rows redraw with the new download state.
                notifyDataSetChanged();
            }
        });
    }

}
