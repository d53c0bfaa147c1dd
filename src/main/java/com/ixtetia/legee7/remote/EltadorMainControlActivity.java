/*
 * Runs the main control screen for a connected BLE device. The screen has a main page with
 * auto-left, auto-top, auto-right, stop and remote buttons, and an overlaid remote page with a
 * direction pad and water, spray and double-clean toggles. Touch listeners send commands through
 * mEltadorDevice. didReceiveData reacts to incoming packets by refreshing the auto mode, the
 * switch images and the firmware prompts. A Timer and several status paths post handler_key
 * ordinals to the handler instead of touching views directly. updateUIByDevice computes
 * bBtnEnable, which every button refresh then reads.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Implements the popup menu listener so onMenuItemClick receives the help model picked in
 * showSelectModelForHelp.
 */
public class EltadorMainControlActivity extends EltadorControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener{


    Toolbar toolbar;
    ImageView imSetting, imHelp, im_start_ani, im_mode_ani;
    TextView mode_desc, mode_tip, toolbar_title;
    /**
     * online is true only when the device reports ready, bGetStatusOK is set and BLE is ready.
     * updateUIByDevice recomputes it and uses it to choose the pad image and the settings icon
     * state.
     */
    boolean online = true;
    /**
     * bBtnEnable starts from online and is forced false in manager or boot mode. updateBtn and
     * updateRemoteBtn read it for the enabled state and image of every control.
     */
    boolean bBtnEnable = true;
    /**
     * Holds the single decoded pad bitmap. changeRemotePadImage recycles it before decoding the
     * next one.
     */
    Bitmap  remotePadBitmap = null;

    /**
     * True while the remote page overlay is visible. backprocess and updateBtn branch on it for
     * back handling and for the toolbar title.
     */
    boolean bRemotePage = false;

    /**
     * The direction currently held down on the pad. A press stores it, and the release sends it
     * and then resets it to ELTADOR_TASK_NONE.
     */
    WindowEltador.ELTADOR_REMOTE_TASK eltadorRemoteTask = WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;


    /**
     * Animation state shared by showAnimation and updateImage: the frame index, the drawable name
     * prefix, the frame count and the view being animated. updateImage reads all four from the
     * handler, so they must be set before the timer starts.
     */
    private int nImageIndex = 0;
    String sAniFileName = null;
    int nAniImageCount =  0;
    ImageView activeImageView = null;

    /**
     * Set in onCreate when the app's active view controller already reports itself as a main
     * control activity. onResume then finishes this instance instead of starting the BLE status
     * check.
     */
    boolean bAutoQuit =  false;

    /**
     * Lets the first-connect spray alert in doMainJob fire at most once per activity instance.
     */
    boolean bShowBLEFirstConnectAlert = false;


    String modelData = "";
    String  versionData = "";

    /**
     * Firmware prompt flags. needOTA marks a required upgrade that is still pending. oneTime lets
     * the required-upgrade dialog be posted only once. bHitFW lets the optional upgrade check in
     * processFwInfo run only once.
     */
    boolean needOTA = false;
    boolean oneTime = true;
    boolean bHitFW =  false;

    boolean bStopUpdate = false;
    /**
     * The auto mode last drawn by updateAutoMode. didReceiveData compares it with the device's
     * mode to detect a change.
     */
    WindowEltador.Eltador_Auto_Mode eltador_auto_mode =  WindowEltador.Eltador_Auto_Mode.Eltador_Auto_None;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null bundle means the system is recreating this screen from saved state. In that
        // case the whole app is restarted instead of restoring this screen alone.
        if (savedInstanceState != null) {
            // Restart whole app from scratch...
            EltadorAppCompatActivity.doRestart(this);
            // End this activity
            return;
        }

        EltadorApplication app = (EltadorApplication) getApplication();

        // This check runs before super.onCreate, so it sees the controller that was active before
        // this instance's base setup.
        if (app.activeViewController != null) {
            if (app.activeViewController.isMaincontrolActivity()) {
                bAutoQuit = true;
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_main_control);
        m_app.bNoneNetworkBack = false;
        m_app.mainControlContext = this;
        // initView must bind the views before initEvent attaches listeners and initLanguage sets
        // texts. The remote page follows the same order: initRemoteView, then initRemoteEvent.
        initView();
        initEvent();
        initLanguage();
        initRemoteView();
        initRemoteEvent();

    }

    ImageView    btnWaterRemote;
    ImageView    btnTwiceRemote;
    ImageView    btnSparyRemote;
    ImageView  btnLeftRemote;
    ImageView  btnRightRemote;
    ImageView  btnForwardRemote;
    ImageView  btnBackwardRemote;
    ImageView  btnStopRemote;
    ImageView  remote_main;
    LinearLayout remote_page;

    /**
     * Binds the remote page views and sets the labels of the spray, water and double-clean buttons
     * from the app's string table. It must run before initRemoteEvent, which attaches listeners to
     * these fields.
     */
    public  void  initRemoteView(){

        btnWaterRemote =(ImageView) findViewById(R.id.btnwaterRemote);
        btnTwiceRemote = (ImageView) findViewById(R.id.btnTwiceRemote);
        btnSparyRemote = (ImageView) findViewById(R.id.btnsparyRemote);
        btnLeftRemote = (ImageView) findViewById(R.id.btn_leftRemote);
        btnRightRemote = (ImageView) findViewById(R.id.btn_rightRemote);
        btnForwardRemote = (ImageView) findViewById(R.id.btn_forwardRemote);
        btnBackwardRemote = (ImageView) findViewById(R.id.btn_backwardRemote);
        btnStopRemote = (ImageView) findViewById(R.id.btn_stopRemote);

        remote_main =  (ImageView)findViewById(R.id.remote_main);

        remote_page = (LinearLayout)findViewById(R.id.remote_page);


        tv_spary=  (TextView)findViewById(R.id.tv_spary);

        tv_water =(TextView)  findViewById(R.id.tv_water);


        tv_twice =    (TextView)  findViewById(R.id.tv_twice);

        tv_spary.setText(m_app.getString("A5-4-200A03"));

        tv_water.setText(m_app.getString("A5-4-200A04"));

        tv_twice.setText(m_app.getString("C101T06"));


        layout_remote_main =(LinearLayout) findViewById(R.id.layout_remote_main);


    }


    LinearLayout layout_remote_main;

    /**
     * Wires the remote page. Direction buttons act in two steps, on press and on release. Water,
     * double-clean and spray switch to a pressed image on down and send their command on up if
     * isValidClick allows it. Each listener returns true so it keeps receiving the rest of the
     * gesture after ACTION_DOWN.
     */
    private void initRemoteEvent() {

        // Consumes all touches on the remote page background
        layout_remote_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    default:
                        break;

                }
                return true;
            }
        });

        btnLeftRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Down only records the task and highlights the pad; the command is sent on
                // ACTION_UP through remoteDirectionButoonUp. ACTION_CANCEL falls into default,
                // which does nothing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_LEFT);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });



        btnRightRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_RIGHT);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });


        btnForwardRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_FORWARD);

                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    default:
                        break;

                }
                return true;
            }
        });


        btnBackwardRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_BACKWARD);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });


        btnStopRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_STOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        remoteDirectionButoonUp();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    default:
                        break;

                }
                return true;
            }
        });


        btnWaterRemote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The normal image is restored before the isValidClick check, so the
                        // button looks released even when the click is rejected.
                        btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);

                        if (isValidClick()) {

                            mEltadorDevice.waterCommand();

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });

        btnTwiceRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
                        if (isValidClick()) {

                            mEltadorDevice.twoTimesCommand();

                            // The device-side mode is set to Eltador_Auto_Top here, not from a
                            // status packet. updateAutoMode therefore draws the top mode at once
                            // and records it in eltador_auto_mode.
                            mEltadorDevice.eltadorAutoMode =  WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Top;

                            updateAutoMode();

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });

        btnSparyRemote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                        if (isValidClick()) {

                            mEltadorDevice.sprayCommand();

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });

    }


    /**
     * Maps a recorded remote task to its device command. Stop and the auto tasks also refresh the
     * auto mode UI. ELTADOR_TASK_NONE sends nothing, so releasing with no recorded press is
     * harmless.
     */
    public  void  sendRemoteCommand( WindowEltador.ELTADOR_REMOTE_TASK task ){

        // Forward and backward map to the device's up and down commands.
        switch (task){

            case ELTADOR_TASK_FORWARD:{
                mEltadorDevice.remoteUpCommand();
            }
            break;
            case ELTADOR_TASK_BACKWARD:{
                mEltadorDevice.remoteDownCommand();
            }
            break;
            case ELTADOR_TASK_LEFT:{
                mEltadorDevice.remoteLeftCommand();
            }
            break;
            case ELTADOR_TASK_RIGHT:{
                mEltadorDevice.remoteRightCommand();
            }
            break;
            case ELTADOR_TASK_STOP:{
                mEltadorDevice.stopCommand();
                updateAutoMode();

            }
            break;

            case ELTADOR_TASK_AUTO_TOP:{

                mEltadorDevice.autoUpCommand();
                updateAutoMode();

            }
            break;
            case  ELTADOR_TASK_AUTO_LEFT:{
                mEltadorDevice.autoLeftCommand();
                updateAutoMode();
            }
            break;
            case  ELTADOR_TASK_AUTO_RIGHT: {
                mEltadorDevice.autoRightCommand();
                updateAutoMode();
            }
            break;
            default:
                break;
        }


    }


    /**
     * Restarts the animation for the device's current mode, caches that mode in eltador_auto_mode,
     * then sets the three auto buttons. For Eltador_Auto_None all three get normal images and are
     * enabled, and the method returns before updateHitMsg. For an active mode only that mode's
     * button stays enabled. For example, Eltador_Auto_Top leaves iv_auto_top enabled and disables
     * the left and right buttons.
     */
    public  void updateAutoMode(){

        stopAnimation();
        showAnimation();

        // The mode is cached before the switch. As a result, didReceiveData sees no mode change on
        // the next packet unless the device reports a different mode.
        eltador_auto_mode =  mEltadorDevice.eltadorAutoMode;

        switch (mEltadorDevice.eltadorAutoMode){

            case   Eltador_Auto_Left:{
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_press);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
                mode_tip.setText(m_app.getString("C101T09"));
            }
            break;

            case  Eltador_Auto_Right:{
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_press);
                mode_tip.setText(m_app.getString("C101T11"));
            }
            break;

            case  Eltador_Auto_Top: {
                mode_tip.setText(m_app.getString("C101T10"));
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_press);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);
            }
            break;
            case   Eltador_Auto_None:{
                iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
                iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
                iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);

                iv_auto_left.setEnabled(true);
                iv_auto_top.setEnabled(true);
                iv_auto_right.setEnabled(true);

                return ;
            }
            default:
                break;

        }

        // Replaces the tip set in the switch above with the variant that matches
        // bUseZTypeAnimation.
        updateHitMsg();

        iv_auto_left.setEnabled(  mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Left  );
        iv_auto_top.setEnabled(  mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Top  );
        iv_auto_right.setEnabled(  mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_Right  );


    }


    /**
     * Sets mode_tip for the active auto mode, choosing one of two strings per mode by
     * bUseZTypeAnimation. Eltador_Auto_None leaves the tip untouched; showAnimation hides the tip
     * in that mode.
     */
    public  void updateHitMsg(){


        switch (mEltadorDevice.eltadorAutoMode) {

            case   Eltador_Auto_Left:{


                if (  mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T09"));
                } else {

                    mode_tip.setText(m_app.getString("C101T13"));
                }

            }
            break;

            case  Eltador_Auto_Right:{

                if (  mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T11"));
                } else {

                    mode_tip.setText(m_app.getString("C101T15"));
                }
            }
            break;

            case  Eltador_Auto_Top: {


                if (  mEltadorDevice.bUseZTypeAnimation) {
                    mode_tip.setText(m_app.getString("C101T10"));
                } else {

                    mode_tip.setText(m_app.getString("C101T14"));
                }

            }
            break;
            case   Eltador_Auto_None:{


            }
            break;
            default:
                break;

        }

    }


    /**
     * Sends the task stored by the matching press, then clears it and restores the normal pad. If
     * no press was recorded, the stored task is ELTADOR_TASK_NONE and sendRemoteCommand sends
     * nothing.
     */
    public void remoteDirectionButoonUp(){
        Log.d("Nice7", " remoteDirectionButoonUp ");

        sendRemoteCommand(eltadorRemoteTask);

        eltadorRemoteTask = WindowEltador.ELTADOR_REMOTE_TASK.ELTADOR_TASK_NONE;

        changeRemotePadImage(R.drawable.eltador_remote_pad_normal);
    }


    /**
     * Stores the pressed direction and redraws the pad to highlight it. Nothing is sent to the
     * device until release.
     */
    public  void remoteDirectionButoonDown(WindowEltador.ELTADOR_REMOTE_TASK task ){

        Log.d("Nice7", " remoteDirectionButoonDown "+ task);

        eltadorRemoteTask = task;

        updateRemotePadImage();


    }

    ImageView iv_remote,  iv_auto_left, iv_auto_top, iv_auto_right, iv_stop;


    TextView    tv_spary , tv_water,   tv_twice, tv_auto_left, tv_auto_top, tv_auto_right, tv_stop, tv_remote;

    /**
     * Binds the toolbar and the main page views. setSupportActionBar runs first so that
     * getSupportActionBar returns the toolbar just installed.
     */
    public void initView() {
        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false); //Remove title

        imSetting = (ImageView) findViewById(R.id.setting);
        imHelp = (ImageView) findViewById(R.id.help);
        iv_auto_left = (ImageView) findViewById(R.id.iv_auto_left);
        iv_auto_top = (ImageView) findViewById(R.id.iv_auto_top);
        iv_auto_right = (ImageView) findViewById(R.id.iv_auto_right);
        iv_stop = (ImageView) findViewById(R.id.iv_stop);
        iv_remote = (ImageView) findViewById(R.id.iv_remote);
        tv_auto_left = (TextView  )findViewById(R.id.tv_auto_left);
        tv_auto_top= (TextView)findViewById(R.id.tv_auto_top);
        tv_auto_right =  (TextView)findViewById(R.id.tv_auto_right);

        tv_stop=(TextView)findViewById(R.id.tv_stop);


        tv_remote  =(TextView)findViewById(R.id.tv_remote);

        toolbar_title  = (TextView) findViewById(R.id.toolbar_title);

        im_start_ani = (ImageView) findViewById(R.id.im_start_ani);
        im_mode_ani = (ImageView) findViewById(R.id.im_mode_ani);

        mode_tip=(TextView) findViewById(R.id.mode_tip);
        mode_desc = (TextView) findViewById(R.id.mode_desc);

    }


    /**
     * Sets the toolbar title to the device name and the main page labels from the app's string
     * table. mEltadorDevice must be non-null by this point, since its name is read here.
     */
    private void initLanguage() {

        toolbar_title.setText(mEltadorDevice.name);

        tv_auto_left.setText(m_app.getString("C101T01"));
        tv_auto_top.setText(m_app.getString("C101T02"));
        tv_auto_right.setText(m_app.getString("C101T03"));
        tv_stop.setText(m_app.getString("C101T04"));
        tv_remote.setText(m_app.getString("C101T05"));

        mode_desc.setText(m_app.getString("C101T12"));

    }

    /**
     * Wires the main page. Each auto and stop button shows its pressed image on down and acts on
     * up only if isValidClick passes. When bSupportStatusUpdate is false, left, top and stop
     * redraw the mode locally with updateAutoMode. Otherwise they leave the redraw to
     * didReceiveData. The auto right button calls updateAutoMode in either case.
     */
    private void initEvent() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backprocess();
            }
        });

        iv_auto_left.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_left.setImageResource(R.drawable.btn_autoleft_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isValidClick()) {

                            mEltadorDevice.autoLeftCommand();

                            if (!mEltadorDevice.bSupportStatusUpdate) {
                                updateAutoMode();
                            }

                        } else {
                            // A rejected click puts the normal image back, since the pressed image
                            // set on ACTION_DOWN would otherwise stay.
                            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);

                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });
        iv_auto_top.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_top.setImageResource(R.drawable.btn_autotop_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isValidClick()) {
                            mEltadorDevice.autoUpCommand();

                            if (!mEltadorDevice.bSupportStatusUpdate) {
                                updateAutoMode();
                            }


                        } else {
                            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });
        iv_auto_right.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_auto_right.setImageResource(R.drawable.btn_autoright_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isValidClick()) {
                            mEltadorDevice.autoRightCommand();
                            updateAutoMode();
                        } else {
                            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });

        iv_stop.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_stop.setImageResource(R.drawable.btn_stop_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        iv_stop.setImageResource(R.drawable.btn_stop_normal);
                        if (isValidClick()) {
                            mEltadorDevice.stopCommand();
                            if (!mEltadorDevice.bSupportStatusUpdate) {
                                updateAutoMode();
                            }

                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });

        iv_remote.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        iv_remote.setImageResource(R.drawable.btn_remote_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        iv_remote.setImageResource(R.drawable.btn_remote_normal);
                        if (isValidClick()) {
                            // onRemote only shows the remote overlay; it sends nothing to the
                            // device.
                            onRemote();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:

                    default:
                        break;

                }
                return true;
            }
        });


        imSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()) {
                    Intent intent = new Intent(EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        imHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidClick()) {
                    onHelp();
                }
            }
        });
    }

    /**
     * If the device reports its hardware model, help opens for that model directly. Otherwise the
     * user picks a model from a popup anchored on the help icon, and onMenuItemClick sets
     * helpModel before opening help.
     */
    public void onHelp() {
        if (mEltadorDevice.bSupportHardwareModelInfo) {

            m_app.helpModel = mEltadorDevice.eltadorModel;
            showHelpPage();
        } else {
            showSelectModelForHelp(imHelp);
        }

    }

    public void showSelectModelForHelp(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_model_select, popup.getMenu());
        Menu menu = popup.getMenu();

        menu.findItem(R.id.repert_mode1);
        menu.findItem(R.id.repert_mode2);

        popup.show();

    }


    /**
     * Stores the chosen model in m_app.helpModel, then starts the help screen. Items not listed
     * return false, so this listener does not consume them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.model_198:
                m_app.helpModel = WindowEltador.EltadorModel.Model_198;
                showHelpPage();
                return true;
            case R.id.model_288:
                m_app.helpModel = WindowEltador.EltadorModel.Model_288;
                showHelpPage();
                return true;
            case R.id.model_298:
                m_app.helpModel = WindowEltador.EltadorModel.Model_298;
                showHelpPage();
                return true;
            default:
                return false;
        }

    }

    public void showHelpPage() {
        Intent intent = new Intent(EltadorMainControlActivity.this, EltadorInstructionActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the remote overlay and switches the toolbar title; backMainPage undoes both.
     */
    public void onRemote() {

        bRemotePage =  true;

        remote_page.setVisibility(View.VISIBLE);

        toolbar_title.setText(m_app.getString("A5-4-200C01"));

    }


    @Override
    protected void initDevice() {
        // Once the base initDevice has run, the buttons and pad are refreshed at once instead of
        // waiting for a status packet.
        super.initDevice();
        updateUIByDevice();
    }




    @Override
    public void onBackPressed() {
        backprocess();
    }

    /**
     * From the remote overlay, back only returns to the main page. From the main page, the screen
     * leaves only if isCanCancelProgress allows it. In that case the animation timer is stopped,
     * the active BLE device is stopped and this activity is detached as the device's listener
     * before finish.
     */
    public  void backprocess(){


        if (bRemotePage) {
            backMainPage();
            return;
        }


        if (isCanCancelProgress())

        {
            stopAnimation();

            BLEManager.getInstance().stopActiveDevice();

            mEltadorDevice.setListener(null);
            finish();
        }

    }

    /**
     * Hides the overlay with INVISIBLE, which keeps its layout space, and restores the device name
     * as the title.
     */
    @Override
    public  void  backMainPage(){

        bRemotePage = false;
        remote_page.setVisibility(View.INVISIBLE);


        toolbar_title.setText(mEltadorDevice.name);

    }

    /**
     * Each resume either finishes an instance flagged by bAutoQuit or restarts the base class
     * view-state processing at the phone BLE status check.
     */
    @Override
    protected void onResume() {
        Log.d("Nice7", "6666 ::onResume>>");
        super.onResume();

        if (bAutoQuit) {
            finish();
        } else {
            view_state = EltadorControlModuleBaseActivity.Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
            processViewState();
        }

        Log.d("Nice7", "6666 ::onResume<<");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7", "6666::onPause>>");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("Nice7", "6666::onDestroy>>");
        super.onDestroy();

        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Derives online from device readiness, bGetStatusOK and BLE readiness, and enables the
     * settings icon only when online. bBtnEnable starts from online and is forced false in manager
     * or boot mode. For example, a ready device in boot mode keeps settings enabled but disables
     * every control button. The button refresh is posted to the handler, while the pad image is
     * set directly.
     */
    @Override
    protected void updateUIByDevice() {

        Log.d("Nice7", " updateUIByDevice>> bGetStatusOK="+ bGetStatusOK+mEltadorDevice.isDeviceReady()+  BLEManager.getInstance().isBLEReady() );


        if (mEltadorDevice.isDeviceReady() &&  bGetStatusOK && BLEManager.getInstance().isBLEReady()) {

            online = true;
            Log.d("Nice7", " updateUIByDevice online = true");
            Log.d("Nice7", " updateUIByDevice setEnabled(true)");
            imSetting.setImageResource(R.drawable.btn_remote_setup_normal);
            imSetting.setEnabled(true);
        } else {
            Log.d("Nice7", " updateUIByDevice online = false imSetting.setEnabled(false);");
            online = false;
            imSetting.setImageResource(R.drawable.btn_remote_setup_disable);
            imSetting.setEnabled(false);

        }


        Log.d("Nice7", " updateUIByDevice imStart.setEnabled(online); online=" + online);

        bBtnEnable = online;

        if (bBtnEnable) {

            if (mEltadorDevice.isDeviceInManagerMode()) {

                bBtnEnable = false;
            } else if (mEltadorDevice.isDeviceInBootMode()) {
                bBtnEnable = false;

            }
        }

        // Posted instead of calling updateBtn directly, so the view updates run on the handler's
        // thread.
        handler.sendEmptyMessage(handler_key.UPDATE_BTN.ordinal());

        if (online) {
            updateRemotePadImage();
        }
        else{
            changeRemotePadImage( R.drawable.eltador_remote_pad_disable);
        }


    }


    /**
     * Picks the pad image for the task currently held down. ELTADOR_TASK_NONE and unknown tasks keep
     * the normal pad.
     */
    public  void  updateRemotePadImage(){
        int nImageResource =  R.drawable.eltador_remote_pad_normal;

        switch (eltadorRemoteTask){
            case ELTADOR_TASK_NONE:{

            }
            break;
            case ELTADOR_TASK_FORWARD:{
                nImageResource =  R.drawable.eltador_remote_pad_up;
            }
            break;
            case  ELTADOR_TASK_BACKWARD:{

                nImageResource =  R.drawable.eltador_remote_pad_down;
            }
            break;
            case ELTADOR_TASK_LEFT:{
                nImageResource =  R.drawable.eltador_remote_pad_left;
            }
            break;
            case  ELTADOR_TASK_RIGHT:{
                nImageResource =  R.drawable.eltador_remote_pad_right;

            }
            break;
            case  ELTADOR_TASK_STOP:{

                nImageResource =  R.drawable.eltador_remote_pad_stop;

            }
            break;
            default:
                break;
        }


        changeRemotePadImage(nImageResource);

    }

    /**
     * Recycling frees the previous bitmap's pixel memory before a new one is decoded, so repeated
     * presses do not build up decoded copies.
     */
    private void changeRemotePadImage(int nImageResource) {

        if (remotePadBitmap != null) {
            remotePadBitmap.recycle();
            remotePadBitmap =  null;
        }

        remotePadBitmap  =   BitmapFactory.decodeResource(getResources(), nImageResource);


        remote_main.setImageBitmap(remotePadBitmap);

    }

    /**
     * Applies bBtnEnable to the five main page buttons, switching between normal and disabled
     * images, then does the same for the remote page through updateRemoteBtn. The title is also
     * reset here to match bRemotePage.
     */
    public void updateBtn() {

        if (bRemotePage) {
            toolbar_title.setText(m_app.getString("A5-4-200C01"));
        } else {
            toolbar_title.setText(mEltadorDevice.name);
        }


        iv_auto_left.setEnabled(bBtnEnable);
        iv_auto_top.setEnabled(bBtnEnable);
        iv_auto_right.setEnabled(bBtnEnable);
        iv_stop.setEnabled(bBtnEnable);
        iv_remote.setEnabled(bBtnEnable);



        if (bBtnEnable) {

            iv_auto_left.setImageResource(R.drawable.btn_autoleft_normal);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_normal);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_normal);

            iv_stop.setImageResource(R.drawable.btn_stop_normal);
            iv_remote.setImageResource(R.drawable.btn_remote_normal);
        } else {
            iv_auto_left.setImageResource(R.drawable.btn_autoleft_disable);
            iv_auto_top.setImageResource(R.drawable.btn_autotop_disable);
            iv_auto_right.setImageResource(R.drawable.btn_autoright_disable);



            iv_stop.setImageResource(R.drawable.btn_stop_disable);
            iv_remote.setImageResource(R.drawable.btn_remote_disable);


        }

        updateRemoteBtn();

    }


    /**
     * Direction buttons follow bBtnEnable alone. When enabled, water and spray are further gated
     * by bSupportWater and bSupportSpray. Water and double-clean also show their current switch
     * state: bWaterSwitch picks the on or off water image, and b2XSwitch picks the pressed or
     * normal double-clean image. When disabled, all three toggles get disabled images.
     */
    public  void  updateRemoteBtn(){

        btnLeftRemote.setEnabled(bBtnEnable);
        btnRightRemote.setEnabled(bBtnEnable);
        btnForwardRemote.setEnabled(bBtnEnable);
        btnBackwardRemote.setEnabled(bBtnEnable);
        btnStopRemote.setEnabled(bBtnEnable);





        if (bBtnEnable) {
            if (mEltadorDevice.bSupportWater) {

                if(mEltadorDevice.bWaterSwitch){
                    btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
                }else
                {
                    btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);

                }

                btnWaterRemote.setEnabled(true);

            }else
            {
                btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
                btnWaterRemote.setEnabled(false);

            }

            if (mEltadorDevice.bSupportSpray) {

                btnSparyRemote.setImageResource(R.drawable.btn_spray_normal);
                btnSparyRemote.setEnabled(true);

            }else
            {

                btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);
                btnSparyRemote.setEnabled(false);

            }


            if( mEltadorDevice.b2XSwitch ){
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
            }else
            {
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
            }

            btnTwiceRemote.setEnabled(bBtnEnable);
        }
        else
            {
                btnWaterRemote.setImageResource(R.drawable.btn_water_on_disable);
                btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_disable);
                btnSparyRemote.setImageResource(R.drawable.btn_spray_disable);

                btnWaterRemote.setEnabled(bBtnEnable);
                btnTwiceRemote.setEnabled(bBtnEnable);
                btnSparyRemote.setEnabled(bBtnEnable);

            }

    }

    @Override
    public void doMainJob() {
        // Firmware info is requested only when the device supports upgrades, passing whether this
        // device's address is in firmware test mode. Manager mode shows the manager screen;
        // otherwise the auto mode display is refreshed through the handler.
        if (m_app.activeEltadorDevice.isSupportFWUpgrade()) {
            m_app.activeEltadorDevice.downloadFWInfo(m_app.isFWTestMode(m_app.activeEltadorDevice.macAddress));
        }

        if (mEltadorDevice.isDeviceInManagerMode()) {
            showManagerMode();
        } else {
            handler.sendEmptyMessage(handler_key.UPDATE_AUTO_MODE.ordinal());
        }

        // The flag is set before the spray check. A device without spray therefore also counts as
        // having had its first-connect alert, and only spray devices post the water alert.
        if (!bShowBLEFirstConnectAlert) {
            if (!mEltadorDevice.isDeviceInManagerMode() && !mEltadorDevice.isDeviceInBootMode()) {
                bShowBLEFirstConnectAlert = true;
                if (mEltadorDevice.bSupportSpray) {

                    handler.sendEmptyMessage(handler_key.SHOW_WATER_ALERT.ordinal());

                }
            }
        }
    }

    /**
     * Looks up a drawable by name at runtime. The name is lowercased because Android resource file
     * names are lowercase. getIdentifier returns 0 when no drawable has that name.
     */
    public int getResourceId(Context context, String pVariableName) {

        String sDrawableName = pVariableName.toLowerCase();

        return context.getResources().getIdentifier(sDrawableName, "drawable", context.getPackageName());
    }

    /**
     * Returns the drawable name prefix for the current mode; updateImage appends the frame number.
     * Circle devices use circle frames. Other devices use the Z-type square frames when
     * bUseZTypeAnimation is set and a separate square set otherwise; for example, auto left
     * without Z-type gives animate_up_square_. The code after the switch covers values that are
     * not listed in it.
     */
    public String getAniFileName() {

        switch (mEltadorDevice.eltadorAutoMode) {

            case   Eltador_Auto_Left:{

                if (mEltadorDevice.bCircleDevice) {
                    return "animate_autoleft_circle_";
                } else if (mEltadorDevice.bUseZTypeAnimation){

                    return "animate_autoleft_square_";
                }
                else
                {


                    return "animate_up_square_";
                }


            }

            case  Eltador_Auto_Right:{



                if (mEltadorDevice.bCircleDevice) {
                    return "animate_autoright_circle_";
                } else if (mEltadorDevice.bUseZTypeAnimation){

                    return "animate_autoright_square_";
                }
                else
                {

                    return "animate_down_square_";
                }

            }
            case  Eltador_Auto_Top:{

                if (mEltadorDevice.bCircleDevice) {
                    return "animate_autotop_circle_";
                } else if (mEltadorDevice.bUseZTypeAnimation){

                    return "animate_autotop_square_";
                }
                else
                {
                    return "animate_auto_n_square_";
                }
            }
            case   Eltador_Auto_None:{

                if (mEltadorDevice.bCircleDevice) {
                    return "animate_start_circle_";
                } else {

                    return "animate_start_square_";
                }

            }

            default:
                break;
        }

        if (mEltadorDevice.bCircleDevice) {
            return "animate_start_circle_";
        } else {

            return "animate_start_square_";
        }


    }

    /**
     * Frame counts per mode: 29 for auto left and right, 32 for auto top, and 15 for
     * Eltador_Auto_None and any unlisted value. Eltador_Auto_None reaches 15 by falling through to
     * default. Both shape branches return the same number. Each count must match the drawables
     * that exist for the prefix from getAniFileName.
     */
    public int getAniFileCount() {

        switch (mEltadorDevice.eltadorAutoMode){

            case   Eltador_Auto_Left:{
                if (mEltadorDevice.bCircleDevice) {
                    return 29;
                } else {
                    return 29;
                }

            }

            case  Eltador_Auto_Right:{
                if (mEltadorDevice.bCircleDevice) {
                    return 29;
                } else {
                    return 29;
                }
            }
            case  Eltador_Auto_Top:{
                if (mEltadorDevice.bCircleDevice) {
                    return 32;
                } else {
                    return 32;
                }
            }
            case   Eltador_Auto_None:{

            }

            default:
                break;
        }

        if (mEltadorDevice.bCircleDevice) {
            return 15;
        } else {
            return 15;
        }

    }

    /**
     * Restarting at index 0 means the first tick, which fires without delay, shows frame 1.
     */
    public void startAnimation() {

        nImageIndex = 0;

        startTimer();
    }

    /**
     * Shows the mode animation view with the manager mode tip. No timer is started here, so the
     * frames do not advance until showAnimation runs again.
     */
    public void showManagerMode() {

        stopAnimation();
        sAniFileName =  getAniFileName();
        nAniImageCount =  getAniFileCount();
        activeImageView = im_mode_ani;
        im_start_ani.setVisibility(View.INVISIBLE);
        im_mode_ani.setVisibility(View.VISIBLE);
        mode_tip.setVisibility(View.VISIBLE);
        mode_tip.setText(m_app.getString("C301A11"));
    }



    /**
     * Stops any running timer and picks the frame set for the current mode. It then shows either
     * the start view, with the tip hidden when no auto mode runs, or the mode view, with the tip
     * shown. Finally it restarts the timer from frame 1.
     */
    public void showAnimation() {
        stopAnimation();
        sAniFileName = getAniFileName();
        nAniImageCount = getAniFileCount();

        Log.d("Nice7", "\u52d5\u756b\u5f35\u6578 nAniImageCount =" + nAniImageCount);


        if (mEltadorDevice.eltadorAutoMode == WindowEltador.Eltador_Auto_Mode.Eltador_Auto_None) {
            activeImageView = im_start_ani;
            im_start_ani.setVisibility(View.VISIBLE);
            im_mode_ani.setVisibility(View.INVISIBLE);

            mode_tip.setVisibility(View.INVISIBLE);
        } else {
            activeImageView = im_mode_ani;
            im_start_ani.setVisibility(View.INVISIBLE);
            im_mode_ani.setVisibility(View.VISIBLE);
            mode_tip.setVisibility(View.VISIBLE);

        }

        updateHitMsg();

        startAnimation();

    }

    /**
     * Runs on the handler for each UPDATE_IMAGE tick. The index is incremented first and wraps
     * back to 1 when it passes nAniImageCount. With 29 frames it runs 1 to 29, then 1 again. The
     * frame name is the prefix plus the index, such as animate_autotop_square_32 for the last top
     * frame.
     */
    public void updateImage() {


        Log.d("Nice7", "\u52d5\u756b nImageIndex =" + nImageIndex);
        if (++nImageIndex > nAniImageCount) {
            nImageIndex = 1;
        }
        // Locale.ENGLISH keeps the digits ASCII, so the name matches the drawable under any device
        // locale.
        int resId = getResourceId(EltadorMainControlActivity.this, String.format(Locale.ENGLISH, "%s%d", sAniFileName, nImageIndex));

        Log.d("Nice7", "\u52d5\u756b resId =" + resId);

        activeImageView.setImageResource(resId);
    }

    public void stopAnimation() {
        stopTimer();
    }


    private Timer timer;
    private TimerTask timerTask;

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts UPDATE_IMAGE and leaves view
     * changes to the handler. Any previous task is cancelled first, so a restart does not leave
     * two tasks ticking.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask != null) {
            timerTask.cancel();
        }


        timerTask = new TimerTask() {

            @Override
            public void run() {

                handler.sendEmptyMessage(handler_key.UPDATE_IMAGE.ordinal());

            }
        };
        timer.schedule(timerTask, 0, 1000);// 1s刷新一次
    }

    /**
     * The Timer is set to null after cancel because a cancelled java.util.Timer rejects new
     * schedules; startTimer then builds a fresh one.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }


    /**
     * Stopping in onStop keeps the timer from posting frames while the screen is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopAnimation();
        Log.d("Nice7", "6666::onStop>>");
    }

    /**
     * Shows the power fault message in the shared alert layout. The dialog is shown before its
     * window content is replaced with alert_msg_d8. The window is then widened to full width and
     * given a transparent background, so the layout's own background shows. Tapping outside does
     * not close the dialog. The confirm button dismisses it and clears the device's
     * isShowingPowerFaultAlert flag.
     */
    @Override
    public void showPowerCableDisconnect() {
        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("C100T10"));

        TextView msg_text = (TextView) window.findViewById(R.id.msg_title);
        msg_text.setText(m_app.getString("C100T14"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        initOk(window);


        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                if (mEltadorDevice != null) {
                    mEltadorDevice.isShowingPowerFaultAlert = false;
                }

            }
        });
    }

    /**
     * Uses the same alert layout as the power fault dialog. Confirming dismisses it and calls
     * cleanJobStateNotifyFinished on the device.
     */
    @Override
    public void showJobFinished() {

        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("C100T07"));

        TextView msg_text = (TextView) window.findViewById(R.id.msg_title);
        msg_text.setText(m_app.getString("C100T15"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                if (mEltadorDevice != null) {
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }

            }
        });
    }

    /**
     * Matches showJobFinished except for the message keys; confirming also calls
     * cleanJobStateNotifyFinished.
     */
    @Override
    public void showJobStop() {

        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("C100T11"));

        TextView msg_text = (TextView) window.findViewById(R.id.msg_title);
        msg_text.setText(m_app.getString("C100T14"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                if (mEltadorDevice != null) {
                    mEltadorDevice.cleanJobStateNotifyFinished();
                }

            }
        });
    }

    /**
     * Posts a system notification that reopens this activity when tapped. From Android 12 a
     * PendingIntent must state its mutability, hence FLAG_MUTABLE on that branch. From Android 8
     * the channel must exist before notify, and creating an existing channel again is allowed. The
     * fixed id 0 means each new notification replaces the previous one.
     */
    private void sendNotification(String title, String text) {
        Intent intent = new Intent(EltadorMainControlActivity.this, EltadorMainControlActivity.class);
        PendingIntent pIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default_notification_channel_id")
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default_notification_channel_id",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }



    /**
     * Handles each packet from the device. A job state update redraws the mode first, which caches
     * it, so the later comparison then sees no change. A mode that differs from eltador_auto_mode
     * redraws everything, while an unchanged mode with a new clean direction only restarts the
     * animation. Firmware info and switch status are handled independently of the mode.
     */
    @Override
    public  void  didReceiveData(WindowEltador eltador, ConcurrentHashMap<String, Object> dataMap, int packetType){


        if (eltador.isjobStateUpdate()) {
            updateAutoMode();
        }

        if (mEltadorDevice.isFWInfoUpdate()) {
            processFwInfo();
        }



        if (eltador_auto_mode != mEltadorDevice.eltadorAutoMode) {
            updateAutoMode();
        } else {
            if (mEltadorDevice.isCleanDirectionUpdate()) {
                showAnimation();
            }
        }

        if (mEltadorDevice.isDeviceSwitchStatusUpdate()) {
            updateSwitch();
        }


    }


    /**
     * Only the images follow bWaterSwitch and b2XSwitch here; the enabled states are left to
     * updateRemoteBtn.
     */
    public  void  updateSwitch(){



        if(mEltadorDevice.bWaterSwitch){
            btnWaterRemote.setImageResource(R.drawable.btn_water_on_nornal);
        }else
        {
            btnWaterRemote.setImageResource(R.drawable.btn_water_off_normal);

        }



        if( mEltadorDevice.b2XSwitch ){
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_press);
        }else
        {
            btnTwiceRemote.setImageResource(R.drawable.btn_clean_twice_normal);
        }

    }

    /**
     * Posted from doMainJob after the first connection to a spray-capable device. The button only
     * dismisses the dialog.
     */
    public void showWaterAlert() {

        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("C100T05"));

        TextView msg_text = (TextView) window.findViewById(R.id.msg_title);
        msg_text.setText(m_app.getString("C100T04"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);


        initOk(window);


        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (dialog.isShowing()) {
                    dialog.cancel();
                }


            }
        });
    }

    /**
     * Reads the first character of the hardware version, lowercased. For b, an upgrade is required
     * unless both m_app.bDoOTASuccess and m_app.bDoOTA are set; needOTA is set, and the dialog is
     * posted only on the first such packet. For v, the check runs once per activity. A newer
     * sFWVersion posts the upgrade prompt. Otherwise a newer suggested version posts the
     * suggestion prompt, but only when m_app.isNeedHitUpgradeFW returns true for this device. For
     * t nothing happens. A null hardwareVersion keeps the previous versionData.
     */
    public void processFwInfo() {

        if (mEltadorDevice.hardwareVersion != null) {
            this.versionData = mEltadorDevice.hardwareVersion;
        }

        String firstAlpha;
        if (versionData != null && !versionData.equals("")) {
            // substring(0, 1) needs at least one character, which the check above guarantees.
            firstAlpha = versionData.substring(0, 1).toLowerCase();

            if (firstAlpha.equals("b")) {   // You MUST UPDATE WHILE FIRST UPDATE.
                if (m_app.bDoOTASuccess && m_app.bDoOTA) {
                    Log.d("Nice7", " 77777m_app.bDoOTASuccess && m_app.bDoOTA");
                } else {
                    Log.d("Nice7", " 77777 !m_app.bDoOTASuccess && !m_app.bDoOTA");

                    needOTA = true;

                    if (oneTime) {
                        oneTime = false;
                        handler.sendEmptyMessage(handler_key.SHOW_UPGRADE_FW.ordinal());
                    }
                }

            } else if (firstAlpha.equals("v")) {// You Should UPDATE while detect new Version ,and you can input OTHER updates ALSO.

                if (!bHitFW) {
                    bHitFW = true;

                    if (doCheckFWVersion()) {
                        handler.sendEmptyMessage(handler_key.SHOW_HIT_UPGRADE_FW.ordinal());
                    } else {

                        if (doCheckFWSuggestVersion()) {
                            if (m_app.isNeedHitUpgradeFW(mEltadorDevice.macAddress)) {
                                handler.sendEmptyMessage(handler_key.SHOW_HIT_SUGGEST_UPGRADE_FW.ordinal());
                            }

                        }
                    }

                }
            } else if (firstAlpha.equals("t")) {// Nothing you have to do.
            }
        }
    }


    /**
     * Returns false when the device has no firmware version yet; otherwise it defers to
     * isFWVersionNew with that version.
     */
    public boolean doCheckFWVersion() {

        if (mEltadorDevice.sFWVersion == null) {
            return false;
        }

        return mEltadorDevice.isFWVersionNew(mEltadorDevice.sFWVersion);
    }

    /**
     * Returns false when the device has no suggested version; otherwise it defers to
     * isFWVersionNew with the suggested version.
     */
    public boolean doCheckFWSuggestVersion() {

        if (mEltadorDevice.sSuggestFWVersion == null) {
            return false;
        }

        return mEltadorDevice.isFWVersionNew(mEltadorDevice.sSuggestFWVersion);
    }


    /**
     * Required-upgrade dialog with a single button. The button opens device settings with the
     * AutoOTA extra set to Y and clears needOTA.
     */
    private void showUpgradeFW() {

        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();


        window.setContentView(R.layout.alert_msg_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("A5-300A48"));


        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOk(window);

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (dialog.isShowing()) {
                    dialog.cancel();
                }


                Intent intent = new Intent(EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtra("AutoOTA", "Y");
                needOTA = false;
                startActivity(intent);


            }
        });
    }

    /**
     * Clearing oneTime stops processFwInfo from posting the required-upgrade dialog after the user
     * has already gone to upgrade.
     */
    public void gotoUpgradeFW() {
        oneTime = false;
        Intent intent = new Intent(EltadorMainControlActivity.this, EltadorDeviceSettingActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("AutoOTA", "Y");
        needOTA = false;
        startActivity(intent);

    }


    /**
     * Optional upgrade prompt with two buttons. Declining closes the dialog and finishes this
     * activity. Accepting records the prompt for this device address in the app and goes to the
     * upgrade settings.
     */
    public void showHitUpgradeFW() {
        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView tv_title = (TextView) window.findViewById(R.id.tvTitle);

        tv_title.setText("");


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOkCancel(window);


        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                dialog.cancel();
                finish();

            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                dialog.cancel();
                
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
                gotoUpgradeFW();

            }
        });


    }


    /**
     * Suggested-upgrade prompt. Both buttons record the prompt for this device address; only the
     * confirm button goes on to the upgrade settings.
     */
    public void showHitSuggestUpgradeFW() {
        EditText editText = new EditText(this);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(editText)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();


        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.FILL_PARENT;

        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);

        tvTitle.setText("");


        TextView msg_text2 = (TextView) window.findViewById(R.id.err_message);
        msg_text2.setText(m_app.getString("A5-300A31"));

        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        initOkCancel(window);

        llNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {


                dialog.cancel();
                m_app.addHitUpgradeFWCount(mEltadorDevice.macAddress);

                gotoUpgradeFW();

            }
        });
    }


    @Override
    public void deviceDisconnected() {
        // The animation is stopped before the BLE alert, so the timer does not keep posting frames
        // behind it.
        stopAnimation();
        showBLEPoweredOffAlert();
    }

    @Override
    public void processDeviceOffline() {

        // Acts only when the device state is a disconnect; other offline reports are ignored here.
        if (mEltadorDevice.isDeviceStateDisconnect()) {
            stopAnimation();
            showBLEPoweredOffAlert();
        }

    }

    /**
     * Message ids for the handler. Senders use ordinal() and handleMessage maps back with
     * values()[msg.what], so the order of the constants is the message encoding. Several constants
     * have no case and fall to default.
     */
    private enum handler_key {
        UPDATE_UI, DISCONNECT, UNBOUND, TOCONTROL,

        SHOW_ERROR_CODE, SHOW_UPGRADE_FW, SHOW_HIT_UPGRADE_FW, SHOW_HIT_SUGGEST_UPGRADE_FW,
        SHOW_Engineering_MODE, DIRECT_SHOW_Engineering_MODE, GOTO_MAP_PAGE, UPDATE_BTN, UPDATE_IMAGE, TOAST, UPDATE_AUTO_MODE,

        SHOW_WATER_ALERT, SHOW_OFFLINE_PAGE

    }

    /**
     * Created on the thread that constructs the activity. Its messages therefore run on that
     * thread's looper and may touch views.
     */
    Handler handler = new Handler() {

        private TextView dialog_name;

        private AlertDialog myDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what must be a handler_key ordinal; a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException here.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {

                case UPDATE_UI:

                    UpdateUI();
                    break;


                case SHOW_UPGRADE_FW:
                    showUpgradeFW();
                    break;


                case SHOW_HIT_UPGRADE_FW:
                    showHitUpgradeFW();
                    break;

                case SHOW_HIT_SUGGEST_UPGRADE_FW:
                    showHitSuggestUpgradeFW();
                    break;

                case UPDATE_BTN:
                    updateBtn();
                    break;

                case UPDATE_IMAGE:
                    updateImage();
                    break;


                case SHOW_WATER_ALERT:
                    showWaterAlert();
                    break;

                case UPDATE_AUTO_MODE:

                    updateAutoMode();
                    break;
                default:
                    break;
            }
        }
    };


    public void UpdateUI() {

    }


    /**
     * onCreate compares the app's active view controller against this result to decide bAutoQuit.
     */
    @Override
    public boolean isMaincontrolActivity() {
        return true;
    }



}
