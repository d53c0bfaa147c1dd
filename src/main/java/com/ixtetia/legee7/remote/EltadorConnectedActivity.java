/*
 * Names a device that is being added and registers it. onCreate loads the layout, then initView
 * picks a picture by the device's model and pre-fills the name with the model's full name, and
 * initLanguage fills the labels from the application's string table. The next button, or Enter in
 * the name field, asks the WindowEltadorManager singleton whether the name is already taken. A
 * taken name gets an error dialog and nothing is stored. Otherwise the device is named, added to
 * the manager, and MainActivity is brought back. noIDAlert is a separate static helper that shows
 * a one-button dialog with a given message.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.SharePreference;

import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

public class EltadorConnectedActivity extends AppCompatActivity {
    ImageView mainImagee;
    ImageView btnNext;
    TextView content2;
    TextView content;
    EditText nameText;

    EditText firstname;
    SharePreference sharePreference;
    TextView toolbar_title;

    /**
     * Set in onCreate. initView and the click handler both read activeAddWindowEltador from it, so
     * that object must be non-null before this screen starts.
     */
    EltadorApplication m_app;

    String macAddress;
    String sDeviceID;

    String softSSID;
    int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_connected);
        // Must be assigned before initView, which dereferences m_app.activeAddWindowEltador.
        m_app = (EltadorApplication)getApplication();
        initView();
        // Runs after initView because it writes into the views that initView looks up.
        initLanguage();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        nameText = (EditText) findViewById(R.id.edit_namine);
        content = (TextView) findViewById(R.id.content);
        content2 = (TextView) findViewById(R.id.content2);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        content = (TextView) findViewById(R.id.content);
        mainImagee = (ImageView)findViewById(R.id.mainImagee);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);

        //set image
        switch (m_app.activeAddWindowEltador.eltadorModel) {
            case Model_R3:
            case Model_388:
            case Model_368:
            case Model_198:
                mainImagee.setImageResource(R.drawable.image_rename_robot_circle);
                break;
            case Model_2S:
            case Model_298:
            case Model_288:
                mainImagee.setImageResource(R.drawable.image_rename_robot_square);
                break;
            // Any model not listed above gets the circle image, the same as the first group.
            default:
                mainImagee.setImageResource(R.drawable.image_rename_robot_circle);
                break;

        }

        btnNext = (ImageView) findViewById(R.id.next_btn);
        btnNext.setOnClickListener(btnNextClick);

        //enter key on the name field triggers the next button
        nameText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is acted on, so one Enter press gives one click. Returning true
                // consumes the key, so the field does not insert a line break.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btnNext.performClick();
                    return true;
                }
                return false;
            }

        });

        // Pre-fills the field with the model's full name, so tapping next without editing names
        // the device after its model.
        nameText.setText(WindowEltador.getFullModelString(m_app.activeAddWindowEltador.eltadorModel));
    }


    /**
     * Resolves the name (blank becomes "ELTADOR"), then either shows the duplicate-name dialog or
     * stores the device and returns to MainActivity.
     */
    View.OnClickListener btnNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = "";

            // An empty field becomes the default name "ELTADOR", so no device is stored without a
            // name.
            if(nameText.getText().toString().equals("")) {
                name = "ELTADOR";
            }else{
                name = nameText.getText().toString();
            }

            // The device's MAC address is passed along with the candidate name. A true result
            // leaves the user on this screen with an error dialog, and no device is added.
            if(WindowEltadorManager.getInstance().isNameExist(name, m_app.activeAddWindowEltador.macAddress)){
                // The window content is replaced with alert_msg only after show(), because the
                // dialog installs its own layout while it is being shown and would otherwise
                // override it.
                final Dialog dialog = new AlertDialog.Builder(EltadorConnectedActivity.this).setView(new EditText(EltadorConnectedActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Full width and a transparent background let the custom layout span the screen
                // and draw its own frame.
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(layoutParams);
                window.setBackgroundDrawableResource(android.R.color.transparent);

                TextView err_message = (TextView) window.findViewById(R.id.err_message);
                err_message.setText(m_app.getString("C000T10"));

                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
            }else{
                Intent intent = new Intent(EltadorConnectedActivity.this, MainActivity.class);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the
                // task. The activities above it, this one included, are finished, and the intent
                // is delivered to that instance instead of creating a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


                // The name goes onto the shared device object before addDevice, so the manager
                // receives it already named.
                m_app.activeAddWindowEltador.name = name;
                WindowEltadorManager.getInstance().addDevice(m_app.activeAddWindowEltador);
                startActivity(intent);
            }
        }
    };

    /**
     * Texts come from m_app.getString with string keys, not from Android resource ids.
     */
    protected void initLanguage(){
        toolbar_title.setText(m_app.getString("C000A01"));

        content.setText(m_app.getString("C000T07"));
        content2.setText(m_app.getString("C000T08"));
    }

    /**
     * Static, so other screens can show it with their own context. Dialogs need a context that can
     * host a window, such as an Activity. It uses the same show-then-replace-content approach as
     * the duplicate-name dialog, with the alert_gos_no_id layout, and tapping llSure closes it.
     */
    public static void noIDAlert(Context context, String msg) {
        final Dialog dialog = new AlertDialog.Builder(context).setView(new EditText(context)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_gos_no_id);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        final LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);

        TextView err_message = (TextView) window.findViewById(R.id.tvAlert);
        err_message.setText(msg);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
}
