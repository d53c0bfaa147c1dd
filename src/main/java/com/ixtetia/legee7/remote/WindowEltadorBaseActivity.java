package com.ixtetia.legee7.remote;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.ixtetia.legee7.EltadorAppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens that talk to a robot (the robot list, the search, the remote control): the
 * shared activity with the members those screens override or call; the one on screen is the
 * application's activeViewController.
 */
public class WindowEltadorBaseActivity extends EltadorAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The newest screen takes over. onDestroy clears the field only while it still points
        // here.
        m_app.activeViewController = this;
    }

    @Override
    protected void onDestroy() {
        // An older screen destroyed after a newer one opened leaves the newer one in place.
        if (m_app != null && m_app.activeViewController == this) m_app.activeViewController = null;
        super.onDestroy();
    }

    public void cancelLoadHtml() {
    }

    public boolean isMaincontrolActivity() {
        return false;
    }

    public void showBLEPoweredOffAlert() {
    }

    /** A file path for a picked document: its own path, else a copy in the cache dir. */
    public String getPath(Context context, Uri uri) {
        // A file URI already has a path, so no copy is made.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = "picked";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Only the last path segment of the display name is kept, so the copy stays inside the
            // cache dir.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = new File(cursor.getString(0)).getName();
        } catch (RuntimeException e) {
            // no display name: the default one
        }
        // A later pick with the same name overwrites this copy.
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // An unreadable or missing document gives null, as does a null stream above.
            return null;
        }
        return copy.getPath();
    }
}
