/*
 * Screen that shows the instruction list layout; when it is recreated from saved state it calls
 * EltadorAppCompatActivity.doRestart in place of its normal setup.
 */
package com.ixtetia.legee7;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class InstructionActivity extends AppCompatActivity {
    EltadorApplication m_app;
    TextView toolbar_title;
    final String SETUP_HELP_URL = "http://www.robot-docs.example/document/setup/";
    String[] items = new String[3];
    ArrayList<String> names = null;
    ArrayList<String> urls = null;
    String sHelpURL = null;

    public InstructionActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means this instance is being recreated, so restart is delegated and
        // neither super.onCreate nor setContentView runs on this path.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            m_app = (EltadorApplication) getApplication();

            setContentView(R.layout.activity_instruction_list);
        }
    }
}
