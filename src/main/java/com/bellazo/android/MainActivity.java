/*
 * Runs the camera viewer screen. It shows an MJPEG stream in an MjpegView, either live from the
 * network camera over HTTP or from a recorded file on disk, and lays a tab bar over it for the
 * preview list, record, setting and about pages. Most changes of state go through mHandler on the
 * main thread. Its messages start and stop the camera, switch the status image and step the
 * VideoCtrl state machine, while startCamera and stopCamera do their socket and stream work on
 * worker threads and post back when done. During live play a control socket is open, and
 * MpegThread reads it and hands the text to MpegHandler, which turns it into snap or low-power
 * messages. During file play the activity itself, as a Runnable, refreshes the seek bar and time
 * labels every 50 ms.
 */
package com.bellazo.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellazo.android.baseview.AboutView;
import com.bellazo.android.baseview.PreviewView;
import com.bellazo.android.baseview.RecordView;
import com.bellazo.android.baseview.SettingView;
import com.bellazo.android.baseview.adapter.PreviewPictureAdapter;
import com.bellazo.android.baseview.adapter.PreviewVideoAdapter;
import com.bellazo.android.common.Const;
import com.bellazo.android.common.TextSizeTool;
import com.bellazo.android.common.WeFile;
import com.bellazo.android.common.WeString;
import com.bellazo.android.common.WeUseTime;
import com.bellazo.android.common.WeView;
import com.bellazo.android.mpeg.MjpegInputStream;
import com.bellazo.android.mpeg.MjpegView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class MainActivity extends Activity implements View.OnClickListener, MjpegView.CameraCallback, PreviewView.PlayingVideoCallback, Runnable
{
    /**
     * Message codes handled by mHandler. MSG_HARDWARE_RESTORE and MSG_GOTO_ABOUT are public, and
     * mHandler is handed to the SettingView built in gotoPage, so code outside this class can post
     * them.
     */
    private static final int MSG_HIDE_LAUNCH = 1;
    private static final int MSG_CHECK_DISCONNECT = 2;
    private static final int MSG_CHECK_PLAYING_VIDEO = 3;
    private static final int MSG_RESET_PRESS_TO_QUIT = 5;
    private static final int MSG_TRY_START_CAMERA = 6;
    private static final int MSG_SHOW_CAMERA = 7;
    private static final int MSG_ON_TOOK_PICTURE = 10;
    private static final int MSG_BACK_TO_VIDEO_LIST = 9;
    private static final int MSG_HARDWARE_SNAP= 11;
    private static final int MSG_HARDWARE_POWER_LOW= 12;
    public static final int MSG_HARDWARE_RESTORE= 13;

    private static final int MSG_SHOW_POWER_LOW = 21;
    private static final int MSG_SHOW_POWER_LOW2 = 22;

    private static final int MSG_EXIT = 99;

    public static final int MSG_GOTO_ABOUT = 30;

    /**
     * Indexes into tabs. They also appear in each tab's "tab_" + i tag, so onClick reads tab_0 as
     * preview, tab_1 as snap, tab_2 as record and tab_3 as setting.
     */
    private static final int iPreview = 0;
    private static final int iSnap = 1;
    private static final int iRecord = 2;
    private static final int iSetting = 3;

    public static final int MSG_REFRESH_PREVIEW_LIST = 14;

    PowerManager.WakeLock wakeLock;

    MjpegView mpegView = null;
    ImageView statusView = null;

    ViewGroup pagesView = null;
    ViewGroup tabsView = null;
    /**
     * Five slots exist, but initView fills only indexes 0 to 3.
     */
    OneTabGroup[] tabs = new OneTabGroup[5];

    PreviewView pagePreview;
    RecordView pageRecord;
    SettingView pageSetting;
    AboutView pageAbout;

    boolean isPressToQuit = false;
    /**
     * Set only by updateCameraStatus. takePicture uses it to decide between capturing a frame and
     * starting the camera.
     */
    boolean isCameraRunning = false;
    /**
     * Set by MSG_HARDWARE_POWER_LOW and cleared on each onResume. While it is true,
     * updateCameraStatus shows the blinking low-power image instead of the stream.
     */
    boolean isBatteryLow = false;

    View video_ctrl_layout ;
    ImageView video_ctrl_pause, video_ctrl_stop ;
    TextView video_ctrl_start, video_ctrl_end ;
    SeekBar video_ctrl_seek;

    String mVideoPath="";
    /**
     * StartLive and StartVideo mean that stream is playing. StopLive is set by playingVideo to
     * leave live for a file, and StopVideo is set by playingVideoUiStop to leave a file. In both
     * stop states the stopCamera worker picks the next state once the old stream is closed.
     */
    VideoCtrl mVideoCtrl = VideoCtrl.StartLive;
    MpegHandler mpegHandler;
    MpegThread mpegThread;
    /**
     * Byte offset to skip in the file on the next file start. The seek bar sets it, and a
     * successful start resets it to 0.
     */
    long mVideoSkip;

    enum VideoCtrl
    {
        StopLive, StartVideo, StopVideo, StartLive;
    }

    enum PageNames
    {
        Default, Record, Preview, Setting, About,ConfirmExit;
    }

    enum OrientationType
    {
        UP, DOWN, LEFT, RIGHT;
    }

    OrientationType iCurrType = OrientationType.DOWN;
    /**
     * The overlay page now shown. ConfirmExit marks that back was pressed once on the Default
     * page.
     */
    PageNames iCurrPage = PageNames.Default;

    /**
     * Built as a field of the activity, so it is bound to the main looper and every branch below
     * runs on the UI thread.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Fires 2800 ms after initView. It swaps the launch image for the pages and tabs,
            // switches the status image to the disconnected picture and starts the 2-second status
            // poll.
            if (msg.what == MSG_HIDE_LAUNCH)
            {
                statusView.setVisibility(View.GONE);
                pagesView.setVisibility(View.VISIBLE);
                tabsView.setVisibility(View.VISIBLE);
                statusView.setTag("disconnect");
                statusView.setImageResource(R.drawable.launch_disconnect);
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DISCONNECT, 2000);
            } else if (msg.what == MSG_SHOW_POWER_LOW)
            {
                // This branch and the next one post each other every 400 ms to alternate two
                // low-power images. updateCameraStatus removes both before it decides, so each
                // poll restarts or stops the blink.
                statusView.setImageResource(R.drawable.launch_power_low);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_POWER_LOW2, 400);
            } else if (msg.what == MSG_SHOW_POWER_LOW2)
            {
                statusView.setImageResource(R.drawable.launch_power_low2);
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_POWER_LOW, 400);
            } else if (msg.what == MSG_RESET_PRESS_TO_QUIT)
            {
                // Closes the back-to-quit window 10 s after the first back press.
                isPressToQuit = false;
            } else if (msg.what == MSG_GOTO_ABOUT)
            {
                gotoPage(PageNames.About);
            } else if (msg.what == MSG_TRY_START_CAMERA)
            {
                startCamera();
            } else if (msg.what == MSG_SHOW_CAMERA)
            {
                updateCameraStatus(true);
            } else if (msg.what == MSG_ON_TOOK_PICTURE)
            {
                // An empty Const.last_jpg means no picture has been saved yet. Otherwise the saved
                // file becomes the preview tab's thumbnail, and a file that fails to decode leaves
                // the old one.
                if(Const.last_jpg.equals(""))return;
                try
                {
                    Bitmap bmp = BitmapFactory.decodeFile(Const.last_jpg);
                    if (bmp != null)
                    {
                        tabs[iPreview].picView.setImageBitmap(bmp);
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            } else if (msg.what == MSG_CHECK_DISCONNECT)
            {
                // Removing pending copies before posting again keeps a single 2-second poll loop,
                // even though startCamera and stopCamera post this message too.
                mHandler.removeMessages(MSG_CHECK_DISCONNECT);
                updateCameraStatus(false);
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_DISCONNECT, 2000);
            }else if(msg.what==MSG_HARDWARE_SNAP){
                takePicture();
            }else if(msg.what==MSG_HARDWARE_POWER_LOW){
                isBatteryLow = true;
            }else if(msg.what==MSG_HARDWARE_RESTORE){
                // Writes the code 25 on the control socket. When no control connection is open,
                // dout is null and the exception is caught and printed.
                try{
                    Log.d("","robin-> send 25\u00e3\u20ac\u20ac\u00e6\ufffd\u00a2\u00e5\u00a4\ufffd\u00e5\u2021\u00ba\u00e5\u017d\u201a\u00e8\u00ae\u00be\u00e7\u00bd\u00ae");
                    dout.print(25);
                    dout.flush();
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }else if (msg.what == MSG_CHECK_PLAYING_VIDEO)
            {
                // Acts on mVideoCtrl. For example, when a file is picked during live play,
                // playingVideo sets StopLive, this branch calls stopCamera(false), its worker
                // turns StopLive into StartVideo and posts this message again after 100 ms, and
                // the StartVideo branch then opens mVideoPath.
                mHandler.removeMessages(MSG_CHECK_PLAYING_VIDEO);
                if (mVideoCtrl == VideoCtrl.StartLive)
                {
                    startCamera();
                }
                else if (mVideoCtrl == VideoCtrl.StartVideo)
                {
                    startCamera(mVideoPath);
                    video_ctrl_layout.setVisibility(View.VISIBLE);
                    playingVideoUiResume();
                }
                else
                {
                    // The "back_to_list" marker comes from playingVideoUiStop(true). It makes
                    // stopCamera return to the preview list rather than to live.
                    if (msg.obj != null && msg.obj.toString().equals("back_to_list"))
                    {
                        stopCamera(true);
                    }
                    else
                    {
                        stopCamera(false);
                    }
                    video_ctrl_layout.setVisibility(View.INVISIBLE);
                }
            }
            else if (msg.what == MSG_BACK_TO_VIDEO_LIST)
            {
                // tryPlayLive acts only while mVideoCtrl is still StopVideo, and then restarts
                // live play 100 ms later behind the list.
                gotoPage(PageNames.Preview);
                tryPlayLive() ;
            }
            else if(msg.what==MSG_REFRESH_PREVIEW_LIST){
                pagePreview.refreshList();
            }
            else if (msg.what == MSG_EXIT)
            {
                // finish alone would leave the process alive; System.exit ends it at once.
                finish();
                System.exit(0);
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Control connection. The startCamera worker opens it for live play and the stopCamera worker
     * closes it and sets it to null. The main thread writes commands through dout.
     */
    Socket client = null;
    BufferedReader din = null;
    PrintWriter dout = null;

    /**
     * exit is 0 while MpegThread should keep reading; stopCamera sets it to 1. buffer and count
     * hold the last control-socket read.
     */
    volatile int exit = 0;
    char[] buffer = new char[256];
    int num = 0;
    int count = 0;

    /**
     * Const.setConstData has to run before initView, which sizes the views from Const.screen_width
     * and Const.screen_height. The picture list has to be built before showLastPicture reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //set no sleep wakelock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on and bright while the activity is shown. onPause releases the lock
        // and onResume takes it again.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "bellazo");
        wakeLock.acquire();

        Const.setConstData(this);
        PreviewPictureAdapter.genPictureList(this);
        initView();

        showLastPicture();

        // Created on the main thread, so the messages MpegThread posts are handled there.
        mpegHandler = new MpegHandler();

        video_ctrl_layout = findViewById(R.id.video_ctrl_layout) ;
        video_ctrl_layout.setVisibility(View.INVISIBLE);

        video_ctrl_pause = (ImageView) findViewById(R.id.video_ctrl_pause) ;
        video_ctrl_stop = (ImageView) findViewById(R.id.video_ctrl_stop) ;
        video_ctrl_start = (TextView) findViewById(R.id.video_ctrl_start) ;
        video_ctrl_end = (TextView) findViewById(R.id.video_ctrl_end) ;
        video_ctrl_seek = (SeekBar) findViewById(R.id.video_ctrl_seek) ;

        // The seek bar counts in thousandths of the file's byte length, not of its time.
        video_ctrl_seek.setMax(1000);

        video_ctrl_pause.setOnClickListener(this);
        video_ctrl_stop.setOnClickListener(this);

        video_ctrl_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
                public void onStopTrackingTouch(SeekBar seekBar)
            {
                // For example, progress 250 of 1000 on a 4,000,000-byte file gives a rate of 0.25
                // and a skip of 1,000,000 bytes. playingVideo then reopens the file through the
                // same stop and start cycle as a fresh pick.
                double rate = (double)seekBar.getProgress()/(double)seekBar.getMax();
                long toBytes = (long)(MjpegView.countBytesTotal*rate);

                mVideoSkip = toBytes;
                playingVideo(mVideoPath);
            }

            @Override
                public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }
        });

        // Enabled in onResume and disabled in onPause. Its callback does nothing.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
        {
            @Override
                public void onOrientationChanged(int orientation)
            {
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends the process once the activity is destroyed.
        System.exit(0);
    }

    /**
     * Only a stopped file leads back to live. In any other state the call does nothing.
     */
    private void tryPlayLive(){
        if (mVideoCtrl == VideoCtrl.StopVideo)
        {
            mVideoCtrl = VideoCtrl.StartLive;
            mHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAYING_VIDEO, 100);
        }
    }

    private boolean isPlayingLive(){
            return mVideoCtrl == VideoCtrl.StartLive;
        }


    private boolean isPlayingVideo(){
            return mVideoCtrl==VideoCtrl.StartVideo;
        }

    /**
     * Checks three cases in order. Low battery shows the low-power blink whatever the stream
     * state. A live stream, a first show right after a successful start, or file play shows the
     * MJPEG view. Anything else shows the status image and marks the camera as not running.
     */
    private void updateCameraStatus(boolean isFirst)
    {
        mHandler.removeMessages(MSG_SHOW_POWER_LOW);
        mHandler.removeMessages(MSG_SHOW_POWER_LOW2);
        if(isBatteryLow)
        {
            if(statusView.getVisibility()!=View.VISIBLE){
                Log.v("","camera_ctrl show status view ");
                statusView.setVisibility(View.VISIBLE);
            }
            isCameraRunning = false;
            mHandler.sendEmptyMessage(MSG_SHOW_POWER_LOW);
        }else if (MjpegView.isLive() || isFirst || mVideoCtrl == VideoCtrl.StartVideo)
        {
            if (mpegView.getVisibility() != View.VISIBLE){
                Log.v("","camera_ctrl show mpeg view ");
                mpegView.setVisibility(View.VISIBLE);
            }
            if (statusView.getVisibility() == View.VISIBLE){
                Log.v("","camera_ctrl hide status view ");
                statusView.setVisibility(View.INVISIBLE);
            }
            isCameraRunning=true;
        }
        else
        {
            if(statusView.getVisibility()!=View.VISIBLE){
                Log.v("","camera_ctrl show status view ");
                statusView.setVisibility(View.VISIBLE);
            }
            isCameraRunning = false;
        }
    }

    private void initView()
    {
        // Posted before the views are looked up, but handled only after this method returns, so
        // statusView and the other views are set by then.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LAUNCH, 2800);

        statusView = (ImageView) findViewById(R.id.bg_status);
        statusView.setTag("launch");
        statusView.setOnClickListener(this);

        mpegView = (MjpegView) findViewById(R.id.mpeg_view);
        AbsoluteLayout.LayoutParams params_m = (AbsoluteLayout.LayoutParams) mpegView.getLayoutParams();
        params_m.height = Const.screen_height;
        // Gives the stream view a 3:4 width-to-height ratio across the full height, centered
        // sideways. For example, a 1920 by 1080 screen gives a width of 810 and x = (1920 - 810) /
        // 2 = 555.
        params_m.width = (int)((Const.screen_height*3.0/4.0));
        params_m.x = (Const.screen_width - params_m.width) / 2;
        mpegView.setLayoutParams(params_m);
        mpegView.setCallback(this);
        // MjpegView keeps the drawing size in static fields, so they are set here to match the
        // layout.
        MjpegView.viewHeight = Const.screen_height;
        MjpegView.viewWidth = params_m.width;

        pagesView = (ViewGroup) findViewById(R.id.page_layout);
        pagesView.setVisibility(View.INVISIBLE);

        tabsView = (ViewGroup) findViewById(R.id.tabs);
        tabsView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabsView.getLayoutParams();
        params.width = Const.screen_width;
        // Tab bar height is one sixth of the screen width; a 1080-pixel width gives 180.
        params.height = (int)(Const.screen_width / 6.0);
        for (int i = 0; i < 4; i++)
        {
            tabs[i] = new OneTabGroup();
            // Only the preview tab uses the layout with the extra thumbnail view that becomes
            // picView.
            if (i != iPreview)
            {
                tabs[i].selfView = (ViewGroup) WeView.Inflater(this, R.layout.tab_one);
            }
            else
            {
                tabs[i].selfView = (ViewGroup) WeView.Inflater(this, R.layout.tab_preview);
            }
            // onClick reads this tag to tell the tabs apart.
            tabs[i].selfView.setTag("tab_" + i);
            tabs[i].selfView.setOnClickListener(this);
        }
        // Only the snap tab gets the selector background. gotoPage switches the other tabs between
        // tab_bg_on and tab_bg_off.
        tabs[iSnap].selfView.setBackgroundResource(R.drawable.tab_one_selector);
        ((ViewGroup) tabsView.findViewById(R.id.tab_0)).addView(tabs[0].selfView);
        ((ViewGroup) tabsView.findViewById(R.id.tab_1)).addView(tabs[1].selfView);
        ((ViewGroup) tabsView.findViewById(R.id.tab_2)).addView(tabs[2].selfView);
        ((ViewGroup) tabsView.findViewById(R.id.tab_3)).addView(tabs[3].selfView);

        for (int i = 0; i < 4; i++)
        {
            tabs[i].iconView = (ImageView) tabs[i].selfView.findViewById(R.id.icon);
            if (i == iPreview)
            {
                tabs[i].picView = (ImageView) tabs[i].selfView.findViewById(R.id.pic);
            }
            RelativeLayout.LayoutParams tmpParams = (RelativeLayout.LayoutParams) tabs[i].iconView.getLayoutParams();
            // Each icon is a square with sides one ninth of the screen width.
            tmpParams.width = (int)(Const.screen_width / 9.0);
            tmpParams.height = (int)(Const.screen_width / 9.0);
            tabs[i].iconView.setLayoutParams(tmpParams);
        }
        tabs[iPreview].iconView.setImageResource(R.drawable.tab_icon_preview);
        tabs[iRecord].iconView.setImageResource(R.drawable.tab_icon_video);
        tabs[iSnap].iconView.setImageResource(R.drawable.tab_icon_snap);
        tabs[iSetting].iconView.setImageResource(R.drawable.tab_icon_setting);

    }

    OrientationEventListener orientationListener = null;
    boolean isFirstLoad = true;
    Handler handler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();
        if (orientationListener != null)
        {
            orientationListener.enable();
        }
        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        // The first resume waits 2 s while the launch image shows. Later resumes start live play
        // at once.
        if(isFirstLoad){
            mHandler.sendEmptyMessageDelayed(MSG_TRY_START_CAMERA, 2000);
        }else{
            startCamera();
        }
        isFirstLoad = false;
        // A low-battery state is forgotten on each resume, until the camera reports it again.
        isBatteryLow=false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (wakeLock.isHeld())
        {
            wakeLock.release();
        }
        if (orientationListener != null)
        {
            orientationListener.disable();
        }
        // With mVideoCtrl at StartLive or StartVideo, the stopCamera worker schedules nothing
        // after closing, so the stream stays down until onResume starts it again.
        stopCamera(false);
    }

    /**
     * Guards run against re-entry while a progress update is in progress.
     */
    boolean isDoing = false;


    boolean isCamInit = false;

    private void startCamera()
    {
        startCamera("");
    }

    /**
     * An empty path means live play; any other value is a file to play. mpegView.init runs on the
     * calling thread, and the socket and stream opening runs on a new worker thread.
     */
    private void startCamera(final String path)
    {
        mpegView.init(this);
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isOk = false;
                MjpegView.isPlayingVideoPaused = false;
                if (path.equals(""))
                {
                    Log.i("","camera_ctrl play live");
                    // A fresh socket is made for each live start. The constant Const.port_ctrl_5
                    // serves both as the port and as the connect timeout in milliseconds.
                    client = new Socket();
                    SocketAddress socketAddress = new InetSocketAddress(Const.ip, Const.port_ctrl_5);
                    try
                    {
                        // A failed connect is only printed. The stream below is still tried, so
                        // live video can play without a control connection.
                        client.connect(socketAddress, Const.port_ctrl_5);
                        Log.v("","camera_ctrl ok");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        // The PrintWriter's autoflush acts only on println, printf and format, so
                        // each print here and elsewhere is followed by an explicit flush.
                        dout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
                        din = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        dout.print(" /5/");
                        dout.flush();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        Log.v("","camera_ctrl set live source");
                        // The live frames come from this HTTP URL, not from the control socket.
                        // isPlayingVideo = false tells MjpegView it is showing live frames.
                        String url = "http://" + Const.ip + ":" + Const.port_stream + "/?action=stream";
                        MjpegView.isPlayingVideo = false ;
                        mpegView.setSource(MjpegInputStream.read(url));

                        mVideoCtrl = VideoCtrl.StartLive;
                        isOk = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.i("","camera_ctrl play video " + path + " skip " + mVideoSkip);
                    try
                    {
                        // Seeds MjpegView's static counters. countBytesCurrent starts at the skip
                        // offset, so the progress loop begins at the seek point.
                        MjpegView.video_long_ms = WeFile.readVideoTimeMillis(path) ;
                        MjpegView.countBytesTotal = (new File(path)).length();
                        MjpegView.countBytesCurrent = mVideoSkip;

                        MjpegView.isPlayingVideo = true ;
                        mpegView.setSource(new MjpegInputStream(new FileInputStream(path)));
                        if (mVideoSkip > 0)
                        {
                            mpegView.mIn.skip(mVideoSkip);
                            // Turns the byte skip into a time offset by proportion. For example,
                            // skipping 1,000,000 of 4,000,000 bytes in a 60,000 ms video gives
                            // 15,000 ms.
                            MjpegView.video_skip_ms = (long)((double)mVideoSkip/MjpegView.countBytesTotal*MjpegView.video_long_ms);
                        }else{
                            MjpegView.video_skip_ms = 0;
                        }
                        MjpegView.video_start_millis = 0 ;
                        // Starts the 50 ms progress loop in run on the main thread.
                        handler.post(MainActivity.this) ;
                        mVideoCtrl = VideoCtrl.StartVideo;
                        isOk = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // exit has to be 0 before MpegThread starts, or its loop ends at once. Resetting
                // mVideoSkip makes the next start play from the beginning unless a seek sets it
                // again.
                if (isOk)
                {
                    Log.v("","camera_ctrl start thread ");
                    exit = 0;
                    mVideoSkip = 0 ;
                    mpegThread = new MpegThread();
                    mpegThread.start();

                    mHandler.sendEmptyMessage(MSG_SHOW_CAMERA);
                }
                else
                {
                    // On failure, a status poll shows the disconnected image and any half-open
                    // socket is dropped.
                    mHandler.sendEmptyMessage(MSG_CHECK_DISCONNECT);
                    try
                    {
                        if (client != null)
                        {
                            client.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    client = null;
                }
            }
        });
        t.start();
    }

    private void stopCamera(final boolean isBackToList)
    {
        // Posted before the worker starts, so the status image updates at once.
        mHandler.sendEmptyMessage(MSG_CHECK_DISCONNECT);
        Thread thread = new Thread(new Runnable()
        {
            @Override
                public void run()
            {
                try
                {
                    Log.i("","camera_ctrl stop ");
                    // Setting exit first stops MpegThread from posting any more messages. Closing
                    // din and the socket then makes a read blocked in that thread fail, and its
                    // loop ends because exit is no longer 0.
                    exit = 1;

                    mpegView.stopPlayback();
                    mpegView.setSource(null);

                    if (mpegThread != null)
                    {
                        mpegThread.interrupt();
                        mpegThread = null;
                    }

                    try
                    {
                        if (dout != null)
                        {
                            dout.close();
                        }
                        if (din != null)
                        {
                            din.close();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    dout = null;
                    din = null;
                    try
                    {
                        if (client != null)
                        {
                            client.close();
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    client = null;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Only the two stop states lead on. StopLive goes on to the chosen file after 100
                // ms. StopVideo goes either back to the list or to live play, depending on
                // isBackToList.
                if (mVideoCtrl == VideoCtrl.StopLive)
                {
                    Log.v("","camera_ctrl stop live and play video ");
                    mVideoCtrl = VideoCtrl.StartVideo;
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAYING_VIDEO, 100);
                }
                else if (mVideoCtrl == VideoCtrl.StopVideo)
                {
                    if (isBackToList)
                    {
                        Log.v("","camera_ctrl stop video and back to list ");
                        mHandler.sendEmptyMessage(MSG_BACK_TO_VIDEO_LIST);
                    }
                    else
                    {
                        Log.v("","camera_ctrl stop video and play live ");
                        mVideoCtrl = VideoCtrl.StartLive;
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_PLAYING_VIDEO, 100);
                    }
                }
            }
        });
        thread.start();
    }

    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled in a fixed order. A playing file is stopped and the list shown. An open
        // page is closed, unless the settings page handles the key itself. On Default, a 10-second
        // quit window opens. In ConfirmExit with that window still open, the app exits. Once the
        // window has expired in ConfirmExit, the key falls through to the default Activity
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d("","robin-> iCurrPage " + iCurrPage + " KEYCODE_BACK " + mVideoCtrl);
            if (mVideoCtrl == VideoCtrl.StartVideo)
            {
                playingVideoUiStop(true);
                return true;
            }
            if (iCurrPage == PageNames.Record || iCurrPage == PageNames.Preview || iCurrPage == PageNames.Setting || iCurrPage == PageNames.About)
            {
                if (iCurrPage == PageNames.Setting && pageSetting != null)
                {
                    boolean ret = pageSetting.onKeyDown(keyCode, event);
                    if (ret)
                    {
                        return true;
                    }
                }
                // Every page is hidden, and any recording is stopped, before the state returns to
                // Default and live play is resumed.
                if (pageRecord != null)
                {
                    pageRecord.tryRecordStop();
                    pageRecord.setVisibility(View.GONE);
                }
                if (pagePreview != null)
                {
                    pagePreview.setVisibility(View.GONE);
                }
                if (pageSetting != null)
                {
                    pageSetting.setVisibility(View.GONE);
                }
                if (pageAbout != null)
                {
                    pageAbout.setVisibility(View.GONE);
                }
                iCurrPage = PageNames.Default;
                gotoPage();

                tryPlayLive();
                return true;
            }
            if (iCurrPage == PageNames.Default)
            {
                Toast.makeText(this, getString(R.string.press_to_quit), Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessageDelayed(MSG_RESET_PRESS_TO_QUIT, 10000);
                isPressToQuit = true;
                iCurrPage = PageNames.ConfirmExit;
                gotoPage();
                return true;
            }
            if (iCurrPage == PageNames.ConfirmExit && isPressToQuit)
            {
                // With the turn-off-on-exit setting on, the code 26 is sent on the control socket
                // first. A missing connection only logs the error. MSG_EXIT then finishes and ends
                // the process after 300 ms.
                if(Const.setting_turn_off_on_exit){
                    try{
                        Log.d("","robin-> send 26\u00e3\u20ac\u20ac\u00e5\u2026\u00b3\u00e6\u0153\u00ba");
                        dout.print(26);
                        dout.flush();
                    }catch (Throwable t){
                        Log.e("","robin-> send 26\u00e3\u20ac\u20ac\u00e5\u2026\u00b3\u00e6\u0153\u00ba error");
                        t.printStackTrace();
                    }
                }else{
                    Log.d("","robin-> not need send 26 \u00e5\u2026\u00b3\u00e6\u0153\u00ba");
                }
                mHandler.sendEmptyMessageDelayed(MSG_EXIT, 300);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
        public void onClick(View v)
    {
        if (v.getId() == R.id.bg_status)
        {

        }
        else if (v.getId() == R.id.video_ctrl_pause)
        {
            if (MjpegView.isPlayingVideoPaused)
            {
                playingVideoUiResume();
            }
            else
            {
                playingVideoUiPause();
            }
        }
        else if (v.getId() == R.id.video_ctrl_stop)
        {
            playingVideoUiStop(true);
        }
        else
        {
            if (v.getTag() == null)
            {
                return;
            }
            String tag = v.getTag().toString();
            if (tag.startsWith("tab_"))
            {
                boolean isNeedStartLive = true;

                // Both file lists are rebuilt on each press, timed by WeUseTime. isNeedStartLive
                // stays true only when the preview page was already open, so that this press
                // closes it.
                if (tag.equals("tab_0"))
                {
                    WeUseTime.timeBegin("genFileList");
                    PreviewPictureAdapter.genPictureList(this);
                    PreviewVideoAdapter.genVideoList(this);
                    WeUseTime.timeEnd("genFileList");

                    if (iCurrPage == PageNames.Preview)
                    {
                        isNeedStartLive = true;
                    }
                    else
                    {
                        isNeedStartLive = false;
                    }
                    gotoPage(PageNames.Preview);
                }
                else if (tag.equals("tab_2"))
                {
                    gotoPage(PageNames.Record);
                }
                else if (tag.equals("tab_1"))
                {
                    // No snapshot is taken while a recorded file is playing.
                    if (mVideoCtrl != VideoCtrl.StartVideo)
                    {
                        takePicture();
                    }
                }
                else if (tag.equals("tab_3"))
                {
                    gotoPage(PageNames.Setting);
                }

                // After closing the preview or pressing another tab, a file that is playing or
                // stopping is ended and live play resumes. StartLive and StopLive are left as they
                // are.
                if (isNeedStartLive)
                {
                    if (mVideoCtrl ==VideoCtrl.StartLive)
                    {}
                    else if (mVideoCtrl ==VideoCtrl.StopLive)
                    {
                    }
                    else
                    {
                        playingVideoUiStop(false) ;
                    }
                }
            }

        }
    }

    /**
     * If the camera is not running, a start is begun but not awaited, so isCameraRunning stays
     * false for the rest of this call. On a page other than Default or Record, the press only
     * returns to Default.
     */
    private void takePicture(){
        if(!isCameraRunning){
            startCamera() ;
        }
        if (iCurrPage != PageNames.Default && iCurrPage != PageNames.Record)
        {
            Log.d("","robin-> goto page");
            gotoPage(PageNames.Default);
        }
        else if (isCameraRunning)
        {
            if (mpegView != null){
                // When Const.isOutOfSize reports true, a toast is shown and no frame is captured.
                if(Const.isOutOfSize()){
                    Toast.makeText(this,getString(R.string.out_of_size_pic),Toast.LENGTH_SHORT).show();
                }else{
                    mpegView.takePicture() ;
                }
            }
        }
        else
        {
            // Reached only when the camera is not running on Default or Record, so the thumbnail
            // is refreshed from the saved files instead.
            showLastPicture();
        }
    }

    private void showLastPicture(){
        Log.i("","robin-> show last picture");
        int size = PreviewPictureAdapter.mFiles.size() ;
        // Does nothing on an empty picture list. Otherwise it shows entry 0 and switches the tab
        // icon to tab_icon_preview4.
        if(size>0){
            tabs[iPreview].picView.setImageBitmap(PreviewPictureAdapter.getBitmap(0));
            tabs[iPreview].iconView.setImageResource(R.drawable.tab_icon_preview4);
        }
    }

    @Override
    public void onCameraTookPicture()
    {
        // This waits 500 ms before MSG_ON_TOOK_PICTURE reads Const.last_jpg.
        mHandler.sendEmptyMessageDelayed(MSG_ON_TOOK_PICTURE, 500);
    }

    private void gotoPage()
    {
        gotoPage(iCurrPage);
    }

    /**
     * Preview, Record and Setting work as toggles: asking for the page already open closes it and
     * returns to Default. For example, on Preview, gotoPage(Preview) sets hideTab, clears setTab,
     * sets iCurrPage to Default and hides the list; the Record and Setting blocks then only hide
     * their pages, and setTab false keeps Default at the end.
     */
    private void gotoPage(PageNames page)
    {
        WeUseTime.timeBegin("gotoPageUseTime "+page);
        Log.d("","robin-> iCurrPage " + iCurrPage + " page " + page);

        boolean hideTab = false;
        boolean setTab = true;

        if (page == PageNames.Preview)
        {
            if (iCurrPage == PageNames.Preview)
            {
                hideTab = true;
            }
            else
            {
                iCurrPage = page;
                if (pagePreview == null)
                {
                    pagePreview = new PreviewView(this,this);
                    pagesView.addView(pagePreview);
                }

                pagePreview.setVisibility(View.VISIBLE);
                tabs[iPreview].selfView.setBackgroundResource(R.drawable.tab_bg_on);
                // The list is refreshed 500 ms later, not within this call.
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_PREVIEW_LIST,500);
            }
        }
        else
        {
            hideTab = true;
        }

        if (hideTab)
        {
            if (iCurrPage == PageNames.Preview)
            {
                setTab = false;
                iCurrPage = PageNames.Default;
            }

            if (pagePreview != null)
            {
                pagePreview.setVisibility(View.GONE);
            }
            tabs[iPreview].selfView.setBackgroundResource(R.drawable.tab_bg_off);
        }

        hideTab = false;

        if (page == PageNames.Record)
        {
            if (iCurrPage == PageNames.Record)
            {
                hideTab = true;
            }
            else
            {
                iCurrPage = page;
                if (pageRecord == null)
                {
                    pageRecord = new RecordView(this);
                    pagesView.addView(pageRecord);
                    // The record page shares this activity's stream view.
                    pageRecord.mpegView = mpegView ;
                }
                pageRecord.setVisibility(View.VISIBLE);
                tabs[iRecord].selfView.setBackgroundResource(R.drawable.tab_bg_on);
            }
        }
        else
        {
            if (pageRecord != null)
            {
                pageRecord.setVisibility(View.GONE);
            }
            tabs[iRecord].selfView.setBackgroundResource(R.drawable.tab_bg_off);
            if (pageRecord != null)
            {
                // Leaving the record page always stops any recording in progress.
                pageRecord.tryRecordStop();
            }
        }

        if (hideTab)
        {
            if (iCurrPage == PageNames.Record)
            {
                setTab = false;
                iCurrPage = PageNames.Default;
            }
            if (pageRecord != null)
            {
                pageRecord.setVisibility(View.GONE);
                pageRecord.tryRecordStop();
            }
            tabs[iRecord].selfView.setBackgroundResource(R.drawable.tab_bg_off);
        }

        hideTab = false;

        if (page == PageNames.Setting)
        {
            if (iCurrPage == PageNames.Setting)
            {
                hideTab = true;
            }
            else
            {
                iCurrPage = page;
                if (pageSetting == null)
                {
                    pageSetting = new SettingView(this,mHandler);
                    pagesView.addView(pageSetting);
                    // Text sizes are fixed once, when the settings page is built. loadData runs
                    // each time the page is shown.
                    TextSizeTool.fixAllTextSize(this, pageSetting);
                }
                pageSetting.setVisibility(View.VISIBLE);
                tabs[iSetting].selfView.setBackgroundResource(R.drawable.tab_bg_on);
                pageSetting.loadData() ;
            }
        }
        else
        {
            hideTab = true;

        }

        if (hideTab)
        {
            // This tests page, not iCurrPage. So a request for any other page only hides the
            // settings page and leaves iCurrPage for setTab to set.
            if (page == PageNames.Setting)
            {
                setTab = false;
                iCurrPage = PageNames.Default;
            }
            if (pageSetting != null)
            {
                pageSetting.setVisibility(View.GONE);
            }
            tabs[iSetting].selfView.setBackgroundResource(R.drawable.tab_bg_off);
        }

        if (page == PageNames.About)
        {
            if (pageAbout == null)
            {
                pageAbout = new AboutView(this);
                pagesView.addView(pageAbout);
            }
            pageAbout.setVisibility(View.VISIBLE);
        }
        else
        {
            if (pageAbout != null)
            {
                pageAbout.setVisibility(View.GONE);
            }
        }
        // setTab is false only when a toggle closed the current page, which leaves iCurrPage at
        // Default.
        if (setTab)
        {
            iCurrPage = page;
        }

        // The video controls show only on the Default page while a file is playing.
        if (page == PageNames.Default && isPlayingVideo())
        {
            video_ctrl_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            video_ctrl_layout.setVisibility(View.INVISIBLE);
        }

        Log.d("","robin-> iCurrPage " + iCurrPage + " end page " + page);
        WeUseTime.timeEnd("gotoPageUseTime "+page);
    }

    @Override
    public void playingVideo(String path)
    {
        // Called when a file is picked and when a seek ends. The message is posted before
        // mVideoCtrl becomes StopLive, but it is handled only after this method returns on the
        // main thread, so the handler sees StopLive.
        mVideoPath = path;
        mHandler.sendEmptyMessage(MSG_CHECK_PLAYING_VIDEO);
        mVideoCtrl = VideoCtrl.StopLive;

        iCurrPage = PageNames.Default;
        Log.d("","robin-> iCurrPage " + iCurrPage + " playingVideo");
        gotoPage();
    }

    @Override
    public void run()
    {
        // The loop stops rescheduling itself once file play ends. The early return at the end of
        // the file still runs the finally block, which clears isDoing.
        if(!isPlayingVideo()){
            return;
        }
        if (isDoing)
        {
            return;
        }
        isDoing = true;
        try
        {
            // near the end of the file: stop playback and go back to the list
            if(MjpegView.countBytesTotal-MjpegView.countBytesCurrent<20000){
                playingVideoUiStop(true);
                return;
            }
            // For example, 1,000,000 of 4,000,000 bytes gives 0.25, a progress of 250 and, for a
            // 60,000 ms video, a start label for 15,000 ms.
            double percent = (double)MjpegView.countBytesCurrent/(double)MjpegView.countBytesTotal;
            video_ctrl_seek.setProgress((int)(percent*1000));
            // A length of 0 means the duration could not be read, so both labels are left blank.
            if (MjpegView.video_long_ms == 0)
            {
                video_ctrl_start.setText("");
                video_ctrl_end.setText("");
            }
            else
            {
                video_ctrl_start.setText(WeString.getTimeMillisStr((long)(MjpegView.video_long_ms*percent)));
                video_ctrl_end.setText(WeString.getTimeMillisStr(MjpegView.video_long_ms));
            }
            handler.postDelayed(MainActivity.this, 50);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }finally
        {
            isDoing = false;
        }
    }

    private void  playingVideoUiStop(boolean isBackToList){
        // Pausing at once freezes the frames. The handler then stops the stream, and the message's
        // obj decides between the list and live play.
        MjpegView.isPlayingVideoPaused = true;
        mVideoCtrl = VideoCtrl.StopVideo;
        Message msg = new Message();
        msg.what = MSG_CHECK_PLAYING_VIDEO;
        if (isBackToList)
        {
            msg.obj = "back_to_list";
        }
        mHandler.sendMessage(msg);
    }

    private void playingVideoUiPause(){
        // MjpegView reads this static flag. The button icon shows the action the next press will
        // take.
        MjpegView.isPlayingVideoPaused = true;
        video_ctrl_pause.setImageResource(R.drawable.record_button_play);
    }

    private void playingVideoUiResume(){
        MjpegView.isPlayingVideoPaused = false;
        video_ctrl_pause.setImageResource(R.drawable.record_button_pause);
    }

    /**
     * Runs on the main thread and turns the text MpegThread read from the control socket into
     * messages for mHandler.
     */
    class MpegHandler extends Handler
    {

        public MpegHandler()
        {
        }

        /**
         * Copies the first count characters of the shared buffer. A count of 0 or less gives an
         * empty string.
         */
        private String getInfoBuff(char[] buff, int count)
        {
            if (count > 0)
            {
                try
                {
                    char[] temp = new char[count];
                    for (int i = 0; i < count; i++)
                        temp[i] = buff[i];
                    return new String(temp);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            return "";
        }

        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Drops the message when there is no connected control socket or a read has failed.
            // Clearing ErrorFlag here is what the empty message MpegThread posts after an error is
            // for.
            if (client == null || !client.isConnected() || MjpegView.ErrorFlag == 1)
            {
                MjpegView.ErrorFlag = 0;
                return;
            }
            String recvMessageClient = msg.obj + "\n";
            Log.i("","robin->" + " receive msg " + recvMessageClient);
            // Matched by containment, with "e" checked first. Text holding both letters triggers
            // only a snapshot.
            if (recvMessageClient.contains("e"))
            {
                mHandler.sendEmptyMessage(MSG_HARDWARE_SNAP);
            }else if(recvMessageClient.contains("f")){
                mHandler.sendEmptyMessage(MSG_HARDWARE_POWER_LOW);
            }
        }
    }

    /**
     * Reads the control socket into buffer and count until exit becomes nonzero. Each read posts
     * a message holding the text read to MpegHandler. After a read error, one empty message is
     * posted so the handler can clear ErrorFlag.
     */
    class MpegThread extends Thread
    {
        @Override
        public void run()
        {
            while (exit == 0)
            {
                try
                {
                    // exit is checked again because stopCamera can change it between the loop test
                    // and the read. Reads happen only while the control socket and reader exist.
                    if (exit == 0)
                    {
                        if (client != null && din != null)
                            count = din.read(buffer);
                    }
                }
                catch (Exception e)
                {
                    Log.e("read(key)", "error\n");
                    MjpegView.ErrorFlag = 1;
                    e.printStackTrace();
                }
                // A return of -1 at end of stream, or of 0, posts nothing unless a read error has
                // set ErrorFlag.
                if (count > 0)
                {
                    if (exit == 0)
                    {
                        Message msg = new Message();
                        if (mpegHandler != null)
                        {
                            // The text is copied here, before the next read reuses the buffer.
                            msg.obj = mpegHandler.getInfoBuff(buffer, count);
                            mpegHandler.sendMessage(msg);
                        }
                    }
                }
                else
                {
                    if (MjpegView.ErrorFlag == 1)
                    {
                        Message msg = new Message();
                        if (mpegHandler != null)
                        {
                            mpegHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one tab. picView is set only for the preview tab.
     */
    class OneTabGroup
    {
        public ImageView iconView;
        public ImageView picView;
        public ViewGroup selfView;

    }

}
