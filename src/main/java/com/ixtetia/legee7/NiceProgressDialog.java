/*
 * Title-less dialog with a progress bar, a message and two labels showing progress as
 * "current/max" and as a whole-number percentage. Setting or incrementing progress moves the bar
 * at once, then queues message 0 on a Handler that redraws both labels from the bar's own values.
 * While one message is pending no second is queued, so a burst of updates collapses into a single
 * redraw. isShowing reflects only calls to show and dismiss.
 */
package com.ixtetia.legee7;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class NiceProgressDialog {
    /**
     * Default maximum, applied to the bar in the constructor; setMax and getMax use this field
     * only when mProgress is null.
     */
    private int mMax = 100;
    private int mProgressVal;
    private NumberFormat mProgressPercentFormat;
    private String mProgressNumberFormat;
    private Dialog mDialog;
    private ProgressBar mProgress;
    private TextView mMessageView;
    private TextView mProgressPercent;
    private TextView mProgressNumber;
    private boolean bShowing = false;

    public NiceProgressDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.progress_bar_dialog);

        // The no-argument Handler binds to the looper of the constructing thread, so the dialog
        // must be built on a thread with a Looper, such as the main thread.
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Update the number and percent
                int progress = mProgress.getProgress();
                int max = mProgress.getMax();
                if (mProgressNumberFormat != null) {
                    String format = mProgressNumberFormat;
                    // With progress 37 and max 100 this gives "37/100"; %1d and %2d are field
                    // widths, not argument positions, so a max of 5 prints as " 5".
                    mProgressNumber.setText(String.format(format, progress, max));
                } else {
                    mProgressNumber.setText("");
                }
                if (mProgressPercentFormat != null) {
                    // With progress 37 and max 100 this gives 0.37, shown as "37%" with no
                    // fraction digits; a max of 0 yields infinity or NaN here rather than an
                    // exception.
                    double percent = (double) progress / (double) max;
                    SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
                    tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mProgressPercent.setText(tmp);
                } else {
                    mProgressPercent.setText("");
                }
            }
        };
        mMessageView = (TextView) mDialog.findViewById(R.id.progress_text);
        mProgress = (ProgressBar) mDialog.findViewById(R.id.progress_bar);
        mProgressNumber = (TextView) mDialog.findViewById(R.id.progress_number);
        mProgressPercent = (TextView) mDialog.findViewById(R.id.progress_percent);

        mProgress.setMax(mMax);
        // Tints the bar's progress with the RGB colour 3, 169, 244.
        mProgress.setProgressTintList(ColorStateList.valueOf(Color.rgb(3, 169, 244)));
        initFormats();
    }

    private void initFormats() {
        // Percent formatting follows the default locale's percent style, rounded to a whole
        // number.
        mProgressNumberFormat = "%1d/%2d";
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    /**
     * Changing the max does not queue a label redraw, so the labels keep the old max until the
     * next progress change.
     */
    public void setMax(int max) {
        if (mProgress != null) {
            mProgress.setMax(max);
        } else {
            mMax = max;
        }
    }

    public int getProgress() {
        if (mProgress != null) {
            return mProgress.getProgress();
        }
        return 0;
    }

    public void setCancelable(boolean bCancel) {
        mDialog.setCancelable(bCancel);
    }

    public void show() {
        mDialog.show();
        bShowing = true;
    }

    public boolean isShowing()
    {
        return bShowing;
    }

    public void dismiss() {
        mDialog.dismiss();
        bShowing = false;
    }

    /**
     * ProgressBar clamps the value to 0 through max; the labels update later, when the queued
     * message is handled.
     */
    public void setProgress(int progress) {
        mProgress.setProgress(progress);
        onProgressChanged();
    }

    public void incrementProgressBy(int diff) {
        if (mProgress != null) {
            mProgress.incrementProgressBy(diff);
            onProgressChanged();
        }
    }

    public int getMax() {
        if (mProgress != null) {
            return mProgress.getMax();
        }
        return mMax;
    }

    private Handler mViewUpdateHandler;

    private void onProgressChanged() {
        // hasMessages(0) skips queuing while a redraw is still pending, since the redraw reads the
        // bar's latest values anyway.
        if (mViewUpdateHandler != null && !mViewUpdateHandler.hasMessages(0)) {
            mViewUpdateHandler.sendEmptyMessage(0);
        }
    }
}
