package com.gizwits.opensource.appkit.CommonModule;

import androidx.appcompat.app.AppCompatActivity;

/** Stand-in for the Gizwits app kit's GosBaseActivity (not a served artifact): an AppCompatActivity. */
public class GosBaseActivity extends AppCompatActivity {
}
