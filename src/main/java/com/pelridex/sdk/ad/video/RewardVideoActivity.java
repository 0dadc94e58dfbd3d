/*
 * Plays a cached reward video ad full screen, counts down to the reward, and then ends on either
 * an interactive playable page or a static cover card. onCreate loads the ad from the cache entry
 * named by the intent. It then wires up the video, countdown, mute toggle, bottom bar, close
 * controls and playable WebView, and schedules a load timeout on the shared handler. When the
 * video completes, onVideoComplete chooses between the playable page and showCoverAd, then fires
 * the completion tracking. The bottom bar and the cover both start downloads and share
 * downloadState, which onResume refreshes from the device's install status.
 */
package com.pelridex.sdk.ad.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.AdHelper;
import com.pelridex.sdk.ad.SdkInfo;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdModel;
import com.pelridex.sdk.ad.tracker.AdTracker;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.utils.AppInstallChecker;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.WeakHandler;
import com.pelridex.sdk.ad.widget.CountdownTimer;
import com.pelridex.sdk.ad.widget.DownloadProgressButton;
import com.pelridex.sdk.ad.widget.GifView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives delayed handler messages through handleMessage. There are two kinds: the load timeout
 * and the repeating wobble of the cover action button.
 */
public class RewardVideoActivity extends Activity implements WeakHandler.MessageCallback {

    /**
     * Sent once at the end of onCreate, delayed by the first item's durationSeconds. Handling it
     * reports an error, shows a toast and finishes the activity.
     */
    private static final int MSG_TIMEOUT = 201;
    /**
     * Posted 3000 ms after each wobble animation ends while downloadState is still DOWNLOAD_NONE.
     * Handling it restarts the wobble, so the button keeps wobbling every few seconds until a
     * click or a download stops the loop.
     */
    private static final int MSG_COVER_ACTION = 2012;

    /**
     * Values of the "orientation" intent extra. 0 selects the landscape layout and landscape lock.
     * Any other value, including a missing extra (default 1), gives portrait.
     */
    private static final int ORIENTATION_LANDSCAPE = 0;
    private static final int ORIENTATION_PORTRAIT = 1;

    /**
     * adType values that get a dedicated bottom bar and cover layout. Any other adType falls
     * through to the generic title and description layout with a view-detail button.
     */
    private static final int TYPE_APP = 5;
    private static final int TYPE_WECHAT = 9;
    private static final int TYPE_ALIPAY = 10;
    private static final int TYPE_QQ = 11;
    private static final int TYPE_WEPUB = 12;

    /**
     * downloadState moves from NONE to STARTED on onStarted and to FINISHED on onFinished, and
     * returns to NONE on onFailed. onResume can also set INSTALLED or FINISHED from what is on the
     * device.
     */
    private static final int DOWNLOAD_NONE = 0;
    private static final int DOWNLOAD_STARTED = 1;
    private static final int DOWNLOAD_FINISHED = 2;
    private static final int DOWNLOAD_INSTALLED = 3;

    /**
     * Passed to DownloadProgressButton.setState. DOWNLOADING is used whenever the button shows a
     * progress value, NORMAL whenever it shows plain text.
     */
    private static final int BUTTON_STATE_NORMAL = 0;
    private static final int BUTTON_STATE_DOWNLOADING = 1;

    // states reported by UniversalVideoView.getCurrentState()
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    /**
     * Carries the load timeout, the one-second loading-spinner runnable and the cover wobble
     * messages. onDestroy clears all of them at once with removeCallbacksAndMessages(null).
     */
    private final WeakHandler handler = new WeakHandler(this);
    private AdModel adModel;

    /**
     * Read from the first ad item in onCreate. A non-empty value, together with a playable GIF URL
     * and a WebView in the layout, makes completion show the playable page instead of the cover.
     */
    private String playableUrl;
    /**
     * Read once in onCreate. onResume re-applies the matching orientation lock, and playback
     * tracking reports 1 for landscape and 0 otherwise.
     */
    int orientation;

    private CountdownTimer countdownTimer;
    WebView playableWebView;
    FrameLayout playableLayout;
    TextView countdownView;
    ImageView muteView;
    private View closeView;
    UniversalVideoView videoView;
    ImageView coverImage;
    private View jumpView;
    View closeWrapper;
    private RelativeLayout coverLayout;
    private Animation wobbleAnimation;
    GifView playableGifView;

    View bottomBar;
    private View bottomAppView;
    private View coverAppView;
    DownloadProgressButton bottomActionButton;
    DownloadProgressButton coverActionButton;
    private View bottomInfoView;
    private View coverInfoView;
    ProgressBar loadingView;

    /**
     * Starts false, so the first icon is the mute-off image; each tap flips it and passes the new
     * value to setSound.
     */
    boolean muted;
    /**
     * True while the close confirmation dialog is up. It makes onPause and onResume leave playback
     * alone, so going to the background and back cannot restart a video the dialog paused. The
     * dialog's cancel button clears it.
     */
    boolean paused;
    /**
     * Set only by onVideoComplete. Later completions then return early, the close controls finish
     * the activity without a dialog, and onPause and onResume stop managing playback.
     */
    boolean videoCompleted;

    /**
     * Shared by the bottom bar and cover download callbacks. When showCoverAd first builds the
     * cover, it reads this value to choose the app button's text and state.
     */
    int downloadState = DOWNLOAD_NONE;
    /**
     * Percentage 0 to 100 from the latest onProgress call. If the cover is built mid-download, its
     * button starts at this value rather than zero.
     */
    int downloadProgress;
    WNRewardVideoAd.InteractionListener interactionListener;
    WNAdDownloadListener downloadListener;
    /**
     * Set once, when the countdown reaches zero. Either this or videoCompleted lets the close
     * controls finish the activity directly.
     */
    boolean rewardGranted;
    /**
     * Set in onPrepared. It keeps the delayed loading spinner hidden and lets onResume resume the
     * countdown.
     */
    boolean videoPrepared;

    /**
     * Timestamp of the most recent onPause or onResume. It is 0 before the first of these and
     * again after finish, and tracking is skipped while it is 0.
     */
    private long lastPauseTime = 0;

    /**
     * isDestroyed exists only from API 17, so on older devices only isFinishing is checked.
     */
    private boolean isDestroyedOrFinishing() {
        return isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed());
    }

    /**
     * Runs when the video view reports completion. It shows the end screen (playable page if all
     * its inputs exist, otherwise the cover), notifies the listener, requests every completion
     * tracking URL and reports a video_complete event.
     */
    private void onVideoComplete(String playableGifUrl) {
        // The videoCompleted check makes a second completion call a no-op. Without it, tracking
        // URLs and the listener would fire again.
        if (isDestroyedOrFinishing() || videoCompleted) {
            return;
        }
        videoCompleted = true;

        // All three are needed: a WebView in the layout, playableUrl and playableGifUrl. If any is
        // missing, the cover ad is used instead.
        if (playableWebView != null && !TextUtils.isEmpty(playableUrl) && !TextUtils.isEmpty(playableGifUrl)) {
            if (coverImage != null) {
                coverImage.setVisibility(View.VISIBLE);
            }
            if (playableLayout == null) {
                playableLayout = findViewById(R.id.reward_ad_playable);
                // fall back to the default picture while no gif has been loaded
                if (playableGifView != null && playableGifView.movie == null && playableGifView.bitmap == null) {
                    playableGifView.setImageResource(R.mipmap.ad_video_playable_default);
                }
                // The playable page opens behind a cover overlay. A tap anywhere on the layout
                // hides the overlay, and the overlay's action button forwards its tap through
                // performClick so it does the same.
                final View playableCover = playableLayout.findViewById(R.id.ad_playable_cover);
                playableCover.setVisibility(View.VISIBLE);
                AdTracker.trackStage(adModel, 2);
                playableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playableCover.setVisibility(View.GONE);
                    }
                });
                playableLayout.findViewById(R.id.ad_playable_cover_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playableLayout.performClick();
                    }
                });
            }
            // Acts only while the playable layout is hidden. It hides the countdown, mute toggle
            // and bottom bar, then shows the page and the close wrapper, which now finishes the
            // activity because videoCompleted is already true.
            if (playableLayout != null && playableLayout.getVisibility() == View.GONE) {
                countdownView.setVisibility(View.GONE);
                muteView.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                playableLayout.setVisibility(View.VISIBLE);
                closeWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            showCoverAd();
        }

        // Notified after the end screen is visible, whichever branch was taken.
        if (interactionListener != null) {
            interactionListener.onVideoComplete();
        }

        // Completion tracking is fire-and-forget: both the success and the failure of each request
        // are ignored.
        HttpUtil.Callback callback = new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        // One timestamp is shared by every tracking URL's ctime and by the video_complete report.
        long currentTimeMillis = System.currentTimeMillis();
        if (adModel != null && adModel.adData != null && adModel.adData.appInfo != null) {
            List<String> completeTrackUrls = adModel.adData.appInfo.completeTrackUrls;
            String userId = adModel.userId;
            String mediaExtra = adModel.mediaExtra;
            if (completeTrackUrls != null && completeTrackUrls.size() != 0) {
                for (String trackUrl : completeTrackUrls) {
                    // Parameters are appended with "&", so each track URL is expected to already
                    // carry a query string. For example, "…?a=1" at time 1700000000000 becomes
                    // "…?a=1&ctime=1700000000000". userId and mediaExtra are added only when
                    // non-empty, each URL-encoded.
                    String url = trackUrl + "&ctime=" + currentTimeMillis;
                    if (!TextUtils.isEmpty(userId)) {
                        url = url + "&userId=" + Uri.encode(userId);
                    }
                    if (!TextUtils.isEmpty(mediaExtra)) {
                        url = url + "&mediaExtra=" + Uri.encode(mediaExtra);
                    }
                    HttpUtil.sendRequest(url, SdkInfo.getInstance().getUserAgent(), callback);
                }
            }
        }
        // Reported only for a valid model. video_duration is truncated by the long cast, so 15.8
        // seconds is sent as "15".
        if (AdHelper.isValid(adModel)) {
            Map<String, String> params = new HashMap<>();
            params.put("slot_id", adModel.slotId);
            params.put("uuid", adModel.uuid);
            params.put("video_url", adModel.adData.items.get(0).videoUrl);
            params.put("video_duration", String.valueOf((long) adModel.adData.items.get(0).videoDuration));
            params.put("adx_info", adModel.adxInfo);
            ReportHandler.onEvent("video_complete", params, currentTimeMillis);
        }
    }

    /**
     * Builds the cover card the first time it is called, then shows it if it is hidden. Building
     * and showing are kept separate so a later call only re-shows the existing layout.
     */
    void showCoverAd() {
        if (coverImage != null) {
            coverImage.setVisibility(View.VISIBLE);
        }
        if (coverLayout == null) {
            int type = adModel.adType;

            coverLayout = findViewById(R.id.reward_ad_cover);
            coverAppView = coverLayout.findViewById(R.id.reward_ad_cover_app);
            coverInfoView = coverLayout.findViewById(R.id.reward_ad_cover_info);
            coverActionButton = coverLayout.findViewById(R.id.reward_ad_cover_action);

            AdTracker.trackStage(adModel, 1);

            // App ads show the icon (hidden when there is no URL), the app name, a star image and
            // a comment count. The score is truncated, so 4.7 picks the drawable for 4. The button
            // text follows downloadState, for example the download progress while downloading or
            // the install text once the file is finished.
            if (type == TYPE_APP) {
                final ImageView coverIconView = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                String iconUrl = adModel.adData.items.get(0).iconUrl;
                if (TextUtils.isEmpty(iconUrl)) {
                    coverIconView.setVisibility(View.GONE);
                } else {
                    HttpUtil.loadImage(iconUrl, 0, coverIconView);
                }

                final TextView coverAppNameView = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                coverAppNameView.setText(adModel.adData.appInfo.name);

                final ImageView coverScoreView = findViewById(R.id.reward_ad_cover_app_score);
                int star = (int) adModel.adData.items.get(0).score;
                coverScoreView.setImageResource(AdHelper.getStarDrawable(star));
                coverScoreView.setVisibility(View.VISIBLE);

                final TextView coverAppCommentView = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                coverAppCommentView.setText(String.format(getString(R.string.ad_comment_number), adModel.adData.items.get(0).commentCount));

                coverAppView.setVisibility(View.VISIBLE);
                if (downloadState == DOWNLOAD_INSTALLED) {
                    coverActionButton.setCurrentText(getString(R.string.ad_notification_launch));
                    coverActionButton.setState(BUTTON_STATE_NORMAL);
                } else if (downloadState == DOWNLOAD_FINISHED) {
                    coverActionButton.setCurrentText(getString(R.string.ad_notification_install));
                    coverActionButton.setState(BUTTON_STATE_NORMAL);
                } else if (downloadState == DOWNLOAD_STARTED) {
                    coverActionButton.updateProgress(getString(R.string.ad_notification_download), downloadProgress);
                    coverActionButton.setState(BUTTON_STATE_DOWNLOADING);
                } else {
                    coverActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                    coverActionButton.setState(BUTTON_STATE_NORMAL);
                }
                coverActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_white_color));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            } else if (type == TYPE_WECHAT) {
                final ImageView coverIconView = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                coverIconView.setImageResource(R.mipmap.ad_video_app_wechat);

                final TextView coverAppNameView = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                coverAppNameView.setText(getResources().getString(R.string.ad_video_wechat_number) + " " + adModel.adData.items.get(0).subtitle);

                final ImageView coverScoreView = findViewById(R.id.reward_ad_cover_app_score);
                coverScoreView.setVisibility(View.GONE);

                final TextView coverAppCommentView = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                coverAppCommentView.setText(adModel.adData.items.get(0).title);

                coverAppView.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.add_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.wechat_primary_color));
            } else if (type == TYPE_WEPUB) {
                final ImageView coverIconView = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                coverIconView.setImageResource(R.mipmap.ad_video_app_wechat);

                final TextView coverAppNameView = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                coverAppNameView.setText(getResources().getString(R.string.ad_video_wepub_number) + " " + adModel.adData.items.get(0).subtitle);

                final ImageView coverScoreView = findViewById(R.id.reward_ad_cover_app_score);
                coverScoreView.setVisibility(View.GONE);

                final TextView coverAppCommentView = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                coverAppCommentView.setText(adModel.adData.items.get(0).title);

                coverAppView.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.follow_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.wechat_primary_color));
            } else if (type == TYPE_ALIPAY) {
                final ImageView coverIconView = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                coverIconView.setImageResource(R.mipmap.ad_video_app_alipay);

                final TextView coverAppNameView = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                coverAppNameView.setText(getResources().getString(R.string.ad_video_alipay_number) + " " + adModel.adData.items.get(0).subtitle);

                final ImageView coverScoreView = findViewById(R.id.reward_ad_cover_app_score);
                coverScoreView.setVisibility(View.GONE);

                final TextView coverAppCommentView = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                coverAppCommentView.setText(adModel.adData.items.get(0).title);

                coverAppView.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.follow_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.alipay_primary_color));
            } else if (type == TYPE_QQ) {
                final ImageView coverIconView = coverLayout.findViewById(R.id.reward_ad_cover_app_icon);
                coverIconView.setImageResource(R.mipmap.ad_video_app_qq);

                final TextView coverAppNameView = coverLayout.findViewById(R.id.reward_ad_cover_app_name);
                coverAppNameView.setText(getResources().getString(R.string.ad_video_qq_number) + " " + adModel.adData.items.get(0).subtitle);

                final ImageView coverScoreView = findViewById(R.id.reward_ad_cover_app_score);
                coverScoreView.setVisibility(View.GONE);

                final TextView coverAppCommentView = coverLayout.findViewById(R.id.reward_ad_cover_app_comment);
                coverAppCommentView.setText(adModel.adData.items.get(0).title);

                coverAppView.setVisibility(View.VISIBLE);
                coverActionButton.setCurrentText(getResources().getString(R.string.inquire_now));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.qq_primary_color));
            } else {
                coverAppView.setVisibility(View.GONE);
                coverInfoView.setVisibility(View.VISIBLE);

                final TextView coverInfoDetailView = coverInfoView.findViewById(R.id.reward_ad_cover_info_detail);
                String title = adModel.adData.items.get(0).title;
                if (TextUtils.isEmpty(title)) {
                    title = adModel.adData.items.get(0).description;
                }
                coverInfoDetailView.setText(title);

                coverActionButton.setCurrentText(getResources().getString(R.string.view_detail));
                coverActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            }

            // The wobble loops through MSG_COVER_ACTION. When an animation ends, a new one is
            // scheduled 3000 ms later, but only while no download has started.
            wobbleAnimation = AnimationUtils.loadAnimation(this, R.anim.wobble);
            wobbleAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (downloadState == DOWNLOAD_NONE) { // 仅在 显示“立即下载”按钮时 播放焦点动画
                        handler.sendEmptyMessageDelayed(MSG_COVER_ACTION, 3000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // The first wobble is skipped for an app ad whose download has already started or
            // finished, so the button does not wobble over a progress or install label.
            if (type != TYPE_APP || downloadState == DOWNLOAD_NONE) {
                coverActionButton.startAnimation(wobbleAnimation);
            }

            // Tapping the cover counts as an ad click and cancels any pending wobble. It then
            // starts the download with mode 1, where the bottom bar uses 0. The callbacks update
            // the shared download state and the cover button only.
            coverLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (interactionListener != null) {
                        interactionListener.onAdClick();
                    }

                    if (handler != null) {
                        handler.removeMessages(MSG_COVER_ACTION);
                    }

                    AdHelper.startDownload(RewardVideoActivity.this, adModel, 1, new DownloadService.DownloadCallback() {

                        @Override
                        public void onStarted(final long id, final String url, final String name) {
                            downloadState = DOWNLOAD_STARTED;
                            if (downloadListener != null) {
                                downloadListener.onDownloadStarted(id, url, name);
                            }

                            if (coverActionButton != null) {
                                coverActionButton.setState(BUTTON_STATE_DOWNLOADING);
                                coverActionButton.updateProgress(getString(R.string.ad_notification_download), 0f);
                            }
                        }

                        @Override
                        public void onProgress(long finished, long total) {
                            // The total == 0 guard avoids dividing by zero. For example, 512 of
                            // 2048 bytes gives 51200 / 2048 = 25 percent.
                            downloadProgress = total == 0 ? 0 : (int) (finished * 100 / total);
                            if (coverActionButton != null) {
                                coverActionButton.setState(BUTTON_STATE_DOWNLOADING);
                                coverActionButton.updateProgress(getString(R.string.ad_notification_download), downloadProgress);
                            }
                        }

                        @Override
                        public void onFinished(long id, String url, String name) {
                            downloadState = DOWNLOAD_FINISHED;
                            if (downloadListener != null) {
                                downloadListener.onDownloadFinished(id, url, name);
                            }

                            if (coverActionButton != null) {
                                coverActionButton.setState(BUTTON_STATE_NORMAL);
                                coverActionButton.setCurrentText(getString(R.string.ad_notification_install));
                            }
                        }

                        @Override
                        public void onFailed(final String url, final String name) {
                            // A failure resets the state and progress to zero, so the next tap or
                            // cover build starts from the download label again.
                            downloadState = DOWNLOAD_NONE;
                            downloadProgress = 0;
                            if (downloadListener != null) {
                                downloadListener.onDownloadFailed(url, name);
                            }

                            if (coverActionButton != null) {
                                coverActionButton.setState(BUTTON_STATE_NORMAL);
                                coverActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                                coverActionButton.setProgress(0f);
                            }

                            // Posted with runOnUiThread, so the toast is shown on the main thread
                            // whichever thread reports the failure.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(RewardVideoActivity.this, getString(R.string.ad_notification_download_failed), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            });
        }

        // Entering the cover hides the countdown, mute toggle and bottom bar, then shows the close
        // wrapper so the user can leave.
        if (coverLayout != null && coverLayout.getVisibility() == View.GONE) {
            countdownView.setVisibility(View.GONE);
            muteView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);

            // cover
            coverLayout.setVisibility(View.VISIBLE);

            closeWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once, when the reward is granted. From then on the jump view finishes the activity
     * directly.
     */
    private void showJumpView() {
        if (jumpView != null) {
            jumpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RewardVideoActivity.this.finish();
                }
            });
            jumpView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT) {
            // Fires if the activity is still open after the first item's durationSeconds. It
            // reports a tracking error, shows a timeout toast and closes the activity.
            AdTracker.trackError(adModel, 60012, "视频加载超时");

            Toast.makeText(this, getString(R.string.ad_video_timeout), Toast.LENGTH_LONG).show();
            finish();
        } else if (msg.what == MSG_COVER_ACTION) {
            if (coverActionButton != null && wobbleAnimation != null) {
                coverActionButton.startAnimation(wobbleAnimation);
            }
        }
    }

    /**
     * The listener call is wrapped in try so that an exception in onAdClose cannot stop
     * super.finish.
     */
    @Override
    public void finish() {
        if (interactionListener != null) {
            try {
                interactionListener.onAdClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finish();

        // Resetting to 0 means the onPause that follows finish skips playback tracking.
        lastPauseTime = 0;
    }

    /**
     * With back ignored, the user can leave only through the close controls, the jump view, the
     * timeout or a playback error.
     */
    @Override
    public void onBackPressed() {
        // prevent back press on reward video
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the ad appear over the lock screen and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The orientation decides the layout, so it has to be read before any findViewById call.
        orientation = getIntent().getIntExtra("orientation", ORIENTATION_PORTRAIT);
        if (orientation == ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.ad_activity_land_reward_video);
        } else {
            setContentView(R.layout.ad_activity_reward_video);
        }

        // A missing or invalid cache entry ends the activity at once. The listeners are not
        // assigned yet, so on this path finish does not call onAdClose.
        String cacheIndex = getIntent().getStringExtra("ad_cache_index");
        AdCacheEntry entry = AdHelper.getCacheEntry(cacheIndex);
        if (entry == null || !AdHelper.isValid(entry.adModel)) {
            finish();
            return;
        }
        this.adModel = entry.adModel;
        this.interactionListener = entry.getInteractionListener();
        this.downloadListener = entry.getDownloadListener();

        // The timeout comes from durationSeconds in milliseconds, for example 30.5 seconds gives
        // 30500 ms.
        long timeout = (long) (adModel.adData.items.get(0).durationSeconds * 1000.0);

        videoView = findViewById(R.id.reward_ad_video);
        loadingView = findViewById(R.id.reward_ad_loading);
        // The spinner appears only if the video is still not prepared after one second, so a video
        // that prepares sooner never shows it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!videoPrepared) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        // The duration is rounded up to whole seconds, so a 15.2 second video gets a 16 second
        // countdown (16000 ms).
        int videoDuration = (int) Math.ceil(adModel.adData.items.get(0).videoDuration);
        playableUrl = adModel.adData.items.get(0).playableUrl;
        final String playableGifUrl = adModel.adData.items.get(0).playableGifUrl;

        // Once prepared, the spinner is hidden and the countdown is resumed, so the reward timer
        // only advances after playback can begin.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingView.setVisibility(View.GONE);
                videoPrepared = true;
                if (countdownTimer != null) {
                    countdownTimer.resume();
                }
            }
        });

        videoView.setOnCompletionListener(new UniversalVideoView.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoComplete(playableGifUrl);
            }
        });

        // Any playback error closes the activity, and returning true marks the error as handled.
        videoView.setOnErrorListener(new UniversalVideoView.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                return true;
            }
        });

        // Plays the local path that HttpUtil.getCachedFile gives for the video URL under the app
        // cache's ad_cache folder.
        File cacheDir = new File(getApplication().getCacheDir(), "ad_cache");
        String cachePath = HttpUtil.getCachedFile(cacheDir, adModel.adData.items.get(0).videoUrl);
        videoView.setVideoPath(cachePath);
        videoView.requestFocus();

        // Copies the ad identifiers onto the video view.
        videoView.slotId = adModel.slotId;
        videoView.uuid = adModel.uuid;
        videoView.adxInfo = adModel.adxInfo;

        countdownView = findViewById(R.id.reward_ad_countdown);
        countdownView.setVisibility(View.VISIBLE);
        // The timer is given the rounded duration both in milliseconds and in seconds.
        countdownTimer = new CountdownTimer(videoDuration * 1000, videoDuration) {
            @Override
            public void onTick(long millisUntilFinished, int percentComplete) {
                // At zero the countdown label is hidden, and the reward is granted only on the
                // first such tick. rewardGranted keeps later ticks from repeating the listener
                // call and the jump view.
                if (millisUntilFinished <= 0) {
                    countdownView.setVisibility(View.GONE);
                    if (!rewardGranted) {
                        rewardGranted = true;
                        if (interactionListener != null) {
                            interactionListener.onRewardedVideoVerify(true);
                        }
                        showJumpView();
                    }
                } else {
                    // (ms + 999) / 1000 rounds up, so 14001 ms shows 15 and exactly 14000 ms shows
                    // 14; the label never reads 0 before the reward.
                    countdownView.setText(String.format(getString(R.string.ad_close_number), (millisUntilFinished + 999) / 1000));
                }
            }
        };

        muteView = findViewById(R.id.reward_ad_mute);
        // The first icon comes from the initial muted value, which is false.
        muteView.setImageResource(muted ? R.mipmap.ad_video_mute_on : R.mipmap.ad_video_mute_off);
        muteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                videoView.setSound(muted);
                muteView.setImageResource(muted ? R.mipmap.ad_video_mute_on : R.mipmap.ad_video_mute_off);
            }
        });

        // Fills the bottom bar for the ad type. App ads get a download button, the four typed
        // branches get their own icon, label and colours, and the rest get a title, a description
        // and a view-detail button.
        int type = adModel.adType;
        bottomBar = findViewById(R.id.reward_ad_bottom_bar);
        bottomAppView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app);
        bottomInfoView = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info);
        bottomActionButton = bottomBar.findViewById(R.id.reward_ad_bottom_bar_action);
        // The app row mirrors the cover's app branch. The score is truncated to an int, for
        // example 4.7 becomes 4, and the button always starts in the normal download state.
        if (type == TYPE_APP) {
            final ImageView bottomIconView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            String iconUrl = adModel.adData.items.get(0).iconUrl;
            if (TextUtils.isEmpty(iconUrl)) {
                bottomIconView.setVisibility(View.GONE);
            } else {
                HttpUtil.loadImage(iconUrl, 0, bottomIconView);
                bottomIconView.setVisibility(View.VISIBLE);
            }

            final TextView bottomAppNameView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            bottomAppNameView.setText(adModel.adData.appInfo.name);

            final ImageView bottomScoreView = findViewById(R.id.reward_ad_bottom_bar_app_score);
            int star = (int) adModel.adData.items.get(0).score;
            bottomScoreView.setImageResource(AdHelper.getStarDrawable(star));
            bottomScoreView.setVisibility(View.VISIBLE);

            final TextView bottomAppCommentView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            bottomAppCommentView.setText(String.format(getString(R.string.ad_comment_number), adModel.adData.items.get(0).commentCount));

            bottomAppView.setVisibility(View.VISIBLE);
            bottomInfoView.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_download));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_primary_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_download_bg);
            bottomActionButton.setState(BUTTON_STATE_NORMAL);
        } else if (type == TYPE_WECHAT) {
            final ImageView bottomIconView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            bottomIconView.setImageResource(R.mipmap.ad_video_app_wechat);
            bottomIconView.setVisibility(View.VISIBLE);

            final TextView bottomAppNameView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            bottomAppNameView.setText(R.string.ad_video_wechat_number);

            final ImageView bottomScoreView = findViewById(R.id.reward_ad_bottom_bar_app_score);
            bottomScoreView.setVisibility(View.GONE);

            final TextView bottomAppCommentView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            bottomAppCommentView.setText(adModel.adData.items.get(0).subtitle);

            bottomAppView.setVisibility(View.VISIBLE);
            bottomInfoView.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.add_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.wechat_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else if (type == TYPE_WEPUB) {
            final ImageView bottomIconView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            bottomIconView.setImageResource(R.mipmap.ad_video_app_wechat);
            bottomIconView.setVisibility(View.VISIBLE);

            final TextView bottomAppNameView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            bottomAppNameView.setText(R.string.ad_video_wepub_number);

            final ImageView bottomScoreView = findViewById(R.id.reward_ad_bottom_bar_app_score);
            bottomScoreView.setVisibility(View.GONE);

            final TextView bottomAppCommentView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            bottomAppCommentView.setText(adModel.adData.items.get(0).subtitle);

            bottomAppView.setVisibility(View.VISIBLE);
            bottomInfoView.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.follow_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.wechat_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_wechat_bg);
        } else if (type == TYPE_ALIPAY) {
            final ImageView bottomIconView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            bottomIconView.setImageResource(R.mipmap.ad_video_app_alipay);
            bottomIconView.setVisibility(View.VISIBLE);

            final TextView bottomAppNameView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            bottomAppNameView.setText(R.string.ad_video_alipay_number);

            final ImageView bottomScoreView = findViewById(R.id.reward_ad_bottom_bar_app_score);
            bottomScoreView.setVisibility(View.GONE);

            final TextView bottomAppCommentView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            bottomAppCommentView.setText(adModel.adData.items.get(0).subtitle);

            bottomAppView.setVisibility(View.VISIBLE);
            bottomInfoView.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.follow_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.alipay_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_alipay_bg);
        } else if (type == TYPE_QQ) {
            final ImageView bottomIconView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_icon);
            bottomIconView.setImageResource(R.mipmap.ad_video_app_qq);
            bottomIconView.setVisibility(View.VISIBLE);

            final TextView bottomAppNameView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_name);
            bottomAppNameView.setText(R.string.ad_video_qq_number);

            final ImageView bottomScoreView = findViewById(R.id.reward_ad_bottom_bar_app_score);
            bottomScoreView.setVisibility(View.GONE);

            final TextView bottomAppCommentView = bottomBar.findViewById(R.id.reward_ad_bottom_bar_app_comment);
            bottomAppCommentView.setText(adModel.adData.items.get(0).subtitle);

            bottomAppView.setVisibility(View.VISIBLE);
            bottomInfoView.setVisibility(View.GONE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.inquire_now));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.qq_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_open_qq_bg);
        } else {
            final TextView bottomInfoTitleView = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_title);
            final TextView bottomInfoDescriptionView = bottomBar.findViewById(R.id.reward_ad_ad_bottom_bar_info_description);
            // The ADX label is added only in debug builds. An empty adxName gives "(ADX)" and a
            // name such as "x" gives "(x)".
            String adx = TextUtils.isEmpty(adModel.adxName) ? "(ADX)" : "(" + adModel.adxName + ")";
            // With a title, the description line is "(" + ad_text + ")" + description. Without
            // one, the description moves up to the title and the second line holds only the ad
            // text.
            if (!TextUtils.isEmpty(adModel.adData.items.get(0).title)) {
                bottomInfoTitleView.setText(adModel.adData.items.get(0).title);
                bottomInfoDescriptionView.setText("(" + getString(R.string.ad_text) + ")" + adModel.adData.items.get(0).description + (WNAdSdk.isDebug() ? adx : ""));
            } else {
                bottomInfoTitleView.setText(adModel.adData.items.get(0).description);
                bottomInfoDescriptionView.setText(getString(R.string.ad_text) + (WNAdSdk.isDebug() ? adx : ""));
            }

            bottomAppView.setVisibility(View.GONE);
            bottomInfoView.setVisibility(View.VISIBLE);
            bottomActionButton.setCurrentText(getResources().getString(R.string.view_detail));
            bottomActionButton.setTextCoverColor(getResources().getColor(R.color.sdk_primary_color));
            bottomActionButton.setBackgroundColor(getResources().getColor(R.color.sdk_white_color));
            bottomActionButton.setBackgroundResource(R.drawable.ad_btn_download_bg);
        }
        // Tapping the bottom bar counts as an ad click and starts the download with mode 0. Its
        // callbacks share downloadState and downloadProgress with the cover but update only the
        // bottom button.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }

                AdHelper.startDownload(RewardVideoActivity.this, adModel, 0, new DownloadService.DownloadCallback() {

                    @Override
                    public void onStarted(final long id, final String url, final String name) {
                        downloadState = DOWNLOAD_STARTED;
                        if (downloadListener != null) {
                            downloadListener.onDownloadStarted(id, url, name);
                        }

                        if (bottomActionButton != null) {
                            bottomActionButton.setState(BUTTON_STATE_DOWNLOADING);
                            bottomActionButton.updateProgress(getString(R.string.ad_notification_download), 0f);
                        }
                    }

                    @Override
                    public void onProgress(long finished, long total) {
                        // Same formula as the cover. For example, 300 of 1200 bytes gives 25, and
                        // a zero total gives 0.
                        downloadProgress = total == 0 ? 0 : (int) (finished * 100 / total);
                        if (bottomActionButton != null) {
                            bottomActionButton.setState(BUTTON_STATE_DOWNLOADING);
                            bottomActionButton.updateProgress(getString(R.string.ad_notification_download), downloadProgress);
                        }
                    }

                    @Override
                    public void onFinished(long id, String url, String name) {
                        downloadState = DOWNLOAD_FINISHED;
                        if (downloadListener != null) {
                            downloadListener.onDownloadFinished(id, url, name);
                        }

                        if (bottomActionButton != null) {
                            bottomActionButton.setState(BUTTON_STATE_NORMAL);
                            bottomActionButton.setCurrentText(getString(R.string.ad_notification_install));
                        }
                    }

                    @Override
                    public void onFailed(final String url, final String name) {
                        downloadState = DOWNLOAD_NONE;
                        downloadProgress = 0;
                        if (downloadListener != null) {
                            downloadListener.onDownloadFailed(url, name);
                        }

                        if (bottomActionButton != null) {
                            bottomActionButton.setState(BUTTON_STATE_NORMAL);
                            bottomActionButton.setCurrentText(getString(R.string.ad_interaction_download));
                            bottomActionButton.setProgress(0f);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(RewardVideoActivity.this, getString(R.string.ad_notification_download_failed), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        // The wrapper closes the activity only after completion or the reward; a tap before then
        // is ignored.
        closeWrapper = findViewById(R.id.reward_ad_close_wrapper);
        closeWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCompleted || rewardGranted) {
                    RewardVideoActivity.this.finish();
                }
            }
        });

        // Before the reward, closing pauses the video and countdown and asks for confirmation.
        // Afterwards it finishes at once.
        closeView = findViewById(R.id.reward_ad_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCompleted || rewardGranted) {
                    RewardVideoActivity.this.finish();
                } else {
                    // paused is set before the dialog opens, so onPause and onResume triggered
                    // while it is showing do not touch playback.
                    paused = true;
                    // The video and countdown are paused only if the video is actually playing;
                    // pause exceptions are swallowed.
                    if (videoView.getCurrentState() == STATE_PLAYING) {
                        try {
                            videoView.pause();
                        } catch (Exception e) {
                        }
                        if (countdownTimer != null) {
                            countdownTimer.pause();
                        }
                    }
                    // The dialog cannot be dismissed by back or outside taps, so it ends only
                    // through confirm (finish) or cancel (resume).
                    AlertDialog dialog = new AlertDialog.Builder(RewardVideoActivity.this)
                            .setTitle(R.string.ad_close_dialog_title)
                            .setMessage(R.string.ad_close_dialog_reminder)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ad_close_dialog_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    RewardVideoActivity.this.finish();
                                }
                            })
                            .setNegativeButton(R.string.ad_close_dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    paused = false;
                                    // The activity may have finished while the dialog was up.
                                    // Resuming then would use a released or null video view.
                                    if (isDestroyedOrFinishing() || videoView == null) {
                                        return;
                                    }

                                    // Seeking to the current position before start continues
                                    // playback from where it was paused.
                                    videoView.seekTo(videoView.getCurrentPosition());
                                    videoView.start();
                                    if (countdownTimer != null) {
                                        countdownTimer.resume();
                                    }
                                }
                            }).show();
                    // getButton returns the buttons only after show(), so this styling must come
                    // after the dialog is displayed.
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        jumpView = findViewById(R.id.reward_ad_jump);

        // The cover image loads now but stays hidden until onVideoComplete or showCoverAd makes it
        // visible.
        coverImage = findViewById(R.id.reward_ad_cover_img);
        String coverUrl = adModel.adData.items.get(0).coverUrl;
        if (!TextUtils.isEmpty(coverUrl)) {
            HttpUtil.loadImage(coverUrl, 0, coverImage);
        }

        playableGifView = findViewById(R.id.ad_playable_gif);
        if (playableGifView != null && !TextUtils.isEmpty(playableGifUrl)) {
            // Uses the default playable picture as the placeholder while the GIF loads.
            HttpUtil.loadImage(playableGifUrl, R.mipmap.ad_video_playable_default, playableGifView);
        }

        playableWebView = findViewById(R.id.ad_playable_web);
        // The playable page is prepared while the video plays, so it can appear at completion.
        if (playableWebView != null && !TextUtils.isEmpty(playableUrl)) {
            // Transparent, so the layout behind shows through while the page loads.
            playableWebView.setBackgroundColor(Color.TRANSPARENT);
            playableWebView.setWebViewClient(new WebViewClient() {

                // Always returns true, so the WebView never navigates itself. Without a listener
                // nothing happens, and non-http(s) or empty URLs are dropped. http(s) links count
                // as an ad click and open in an outside activity in a new task.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (interactionListener == null) {
                        return true;
                    }

                    if (TextUtils.isEmpty(url)
                            || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                        return true;
                    }

                    interactionListener.onAdClick();

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RewardVideoActivity.this.startActivity(intent);

                    return true;
                }
            });

            WebSettings websettings = playableWebView.getSettings();
            websettings.setJavaScriptEnabled(true);
            // Page scripts reach the tracker through the global name "jsTracker", so the name must
            // match what the playable page calls. Below API 17 page scripts could reach any method
            // of the object by reflection, so the tracker is exposed only from API 17 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                playableWebView.addJavascriptInterface(new AdTracker.JsTracker(), "jsTracker");
            }
            playableWebView.loadUrl(playableUrl);
        }

        // The impression is tracked before the listener hears onAdShow. A listener exception is
        // caught so setup still reaches the timeout below.
        AdTracker.trackShow(adModel);
        if (interactionListener != null) {
            try {
                interactionListener.onAdShow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Scheduled last, after all setup. Only onDestroy's removeCallbacksAndMessages clears it.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, timeout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the timeout, the spinner runnable and any pending wobble, so none of them run
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (videoView != null) {
            videoView.release();
        }

        if (coverActionButton != null) {
            coverActionButton.clearAnimation();
        }

        if (playableWebView != null) {
            playableWebView.destroy();
        }

        // Nulling these lets callbacks that arrive late see null; the callbacks in this class
        // null-check the listeners and the action buttons before use.
        countdownTimer = null;
        videoView = null;
        adModel = null;
        coverLayout = null;
        interactionListener = null;
        downloadListener = null;
    }

    /**
     * Unless the video has completed or the close dialog already paused it, a playing video is
     * paused. A video in any other state has its player stopped and reset. The countdown is paused
     * in both cases.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!videoCompleted && !paused) {
            if (videoView.getCurrentState() == STATE_PLAYING) {
                try {
                    videoView.pause();
                } catch (Exception e) {
                }
                if (countdownTimer != null) {
                    countdownTimer.pause();
                }
            } else {
                try {
                    if (videoView.mediaPlayer != null) {
                        videoView.mediaPlayer.stop();
                        videoView.mediaPlayer.reset();
                    }
                } catch (Exception e) {
                }
                if (countdownTimer != null) {
                    countdownTimer.pause();
                }
            }
        }

        // Reports the time since the last onResume with flag 0. The first pause, with
        // lastPauseTime still 0, reports nothing.
        if (lastPauseTime != 0) {
            AdTracker.trackPlayback((orientation == ORIENTATION_LANDSCAPE ? 1 : 0), 0, System.currentTimeMillis() - lastPauseTime);
        }
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        // The orientation lock is set before super.onResume so the activity resumes in the
        // orientation it was built for.
        setRequestedOrientation(orientation == ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
        if (!videoCompleted && !paused) {
            // A paused video resumes with its countdown. Otherwise the video is started, and the
            // countdown resumes only if the video is already prepared; if not, onPrepared resumes
            // it later.
            if (videoView.getCurrentState() == STATE_PAUSED) {
                try {
                    videoView.resume();
                } catch (Exception e) {
                }
                if (countdownTimer != null) {
                    countdownTimer.resume();
                }
            } else {
                if (countdownTimer != null && videoPrepared) {
                    countdownTimer.resume();
                }
                try {
                    videoView.start();
                } catch (Exception e) {
                }
            }
        }

        // Runs on every resume, so coming back from an installer or launcher refreshes the app
        // button text. The APK is looked up as <packageName>.apk under the external cache's
        // ad_cache folder, for example "com.example.app.apk".
        int type = adModel.adType;
        String packageName = adModel.adData.appInfo.packageName;
        File cacheDir = new File(getBaseContext().getExternalCacheDir(), "ad_cache");
        File cacheFile = new File(cacheDir, packageName + ".apk");

        if (type == TYPE_APP) {
            // An installed app wins over a downloaded file. If neither is found, downloadState is
            // left as it was, such as STARTED during a download.
            if (AppInstallChecker.isInstalled(this, packageName)) {
                downloadState = DOWNLOAD_INSTALLED;
                if (bottomActionButton != null) {
                    bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_launch));
                }

                if (coverActionButton != null) {
                    coverActionButton.setCurrentText(getResources().getString(R.string.ad_notification_launch));
                }
            } else if (cacheFile.exists()) {
                downloadState = DOWNLOAD_FINISHED;

                if (bottomActionButton != null) {
                    bottomActionButton.setCurrentText(getResources().getString(R.string.ad_interaction_install));
                }

                if (coverActionButton != null) {
                    coverActionButton.setCurrentText(getResources().getString(R.string.ad_notification_install));
                }
            }

            // The model records the current downloadState before the stage is tracked, so tracking
            // sees the refreshed value.
            adModel.installState = downloadState;
            AdTracker.trackStage(adModel, 0);
        }

        // Reports the time since the last onPause with flag 1, then restarts the clock for the
        // next pause.
        if (lastPauseTime != 0) {
            AdTracker.trackPlayback((orientation == ORIENTATION_LANDSCAPE ? 1 : 0), 1, System.currentTimeMillis() - lastPauseTime);
        }
        lastPauseTime = System.currentTimeMillis();
    }
}
