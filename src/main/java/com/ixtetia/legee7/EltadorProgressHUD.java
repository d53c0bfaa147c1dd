/*
 * Wraps the KProgressHUD spinner so that hide and cancel do nothing once the owning Activity is
 * finishing or destroyed, and so that setText and setMessage have no effect.
 */
package com.ixtetia.legee7;

import android.app.Activity;
import android.content.Context;

import com.kaopiz.kprogresshud.KProgressHUD;

public class EltadorProgressHUD extends KProgressHUD {
    private Context niceContext;

    public static EltadorProgressHUD create(Context context) {
        return new EltadorProgressHUD(context);
    }

    public EltadorProgressHUD(Context context) {
        super(context);
        niceContext = context;
    }

    public void cancel() {
        // The stored context must be an Activity, or this cast throws ClassCastException; the
        // check skips dismissing a window whose Activity is already going away.
        if ( ((Activity)niceContext).isFinishing() || ((Activity)niceContext).isDestroyed() ) {
            return;
        }

        dismiss();
    }

    public void hide() {
        if ( ((Activity)niceContext).isFinishing() || ((Activity)niceContext).isDestroyed() ) {
            return;
        }

        dismiss();
    }

    public void setText(String text) {
    }

    public void setMessage(String message) {
    }
}
