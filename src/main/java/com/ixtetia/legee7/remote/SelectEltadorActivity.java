/*
 * Lists the fixed set of models as their display strings. A tap stores the model at that position
 * in the application, then opens the Bluetooth search and closes this picker. The search learns
 * which model to look for from the application field alone, not from the intent.
 */
package com.ixtetia.legee7.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;

import tw.com.eltador.windowframework.WindowEltador;

/**
 * The model picker of "add": the chosen model goes to m_app.eltadorAddModel, which the search
 * reads, and the search starts.
 */
public class SelectEltadorActivity extends EltadorAppCompatActivity {
    /**
     * The array order is the list order, and a tapped position indexes straight into this array.
     */
    static final WindowEltador.EltadorModel[] MODELS = {
            WindowEltador.EltadorModel.Model_2S, WindowEltador.EltadorModel.Model_R3,
            WindowEltador.EltadorModel.Model_388, WindowEltador.EltadorModel.Model_368,
            WindowEltador.EltadorModel.Model_298, WindowEltador.EltadorModel.Model_288,
            WindowEltador.EltadorModel.Model_198};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_eltador);
        final EltadorApplication m_app = (EltadorApplication) getApplication();
        String[] names = new String[MODELS.length];
        // The row text comes from WindowEltador.getModelString for each model.
        for (int i = 0; i < MODELS.length; i++) names[i] = WindowEltador.getModelString(MODELS[i]);
        ListView list = findViewById(R.id.list_model);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.simple_string_list_item, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is set before the search starts so that the search reads the new model;
                // finish keeps the picker off the back stack.
                m_app.eltadorAddModel = MODELS[position];
                startActivity(new Intent(SelectEltadorActivity.this, SearchBluetoothActivity.class));
                finish();
            }
        });
    }
}
