/*
 * Wraps dialog_voice: cancel and confirm frames with their icons, a voice-test image, a record
 * image, a progress bar and text, and a title. Instances are built through inflate or bind. bind
 * checks eleven child ids in a fixed order, throws for the first one absent, and passes every
 * found view to the private constructor. Nine of those views become public final fields alongside
 * the root; line and tvTip must exist for bind to succeed but get no field.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class DialogVoiceBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final FrameLayout btnCancel;

    public final FrameLayout btnConfirm;

    public final AppCompatImageView btnVoiceTest;

    public final AppCompatImageView ivCancel;

    public final AppCompatImageView ivConfirm;

    public final AppCompatImageView ivRecord;

    public final ProgressBar progress;

    public final AppCompatTextView tvProgress;

    public final CloudTextView tvTitle;

    /**
     * Parameter order must match the argument list in bind exactly. Several neighbours share a
     * type (four AppCompatImageViews, two CloudTextViews), so swapping two of them would still
     * compile but wire the wrong view to a field.
     */
    private DialogVoiceBinding(ConstraintLayout root_, FrameLayout btnCancel_,
            FrameLayout btnConfirm_, AppCompatImageView btnVoiceTest_,
            AppCompatImageView ivCancel_, AppCompatImageView ivConfirm_,
            AppCompatImageView ivRecord_, View line, ProgressBar progress_,
            AppCompatTextView tvProgress_, CloudTextView tvTip, CloudTextView tvTitle_) {
        this.root = root_;
        this.btnCancel = btnCancel_;
        this.btnConfirm = btnConfirm_;
        this.btnVoiceTest = btnVoiceTest_;
        this.ivCancel = ivCancel_;
        this.ivConfirm = ivConfirm_;
        this.ivRecord = ivRecord_;
        this.progress = progress_;
        this.tvProgress = tvProgress_;
        this.tvTitle = tvTitle_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * Lookups run in the same order as the constructor's parameters. Because the first null breaks
     * out, a layout missing both ivRecord and tvTitle reports only ivRecord; once ivRecord is
     * added, the next call reports tvTitle.
     */
    public static DialogVoiceBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnCancel;
            FrameLayout btnCancel = (FrameLayout) rootView.findViewById(R.id.btnCancel);
            if (btnCancel == null) {
                break missingId;
            }
            id = R.id.btnConfirm;
            FrameLayout btnConfirm = (FrameLayout) rootView.findViewById(R.id.btnConfirm);
            if (btnConfirm == null) {
                break missingId;
            }
            id = R.id.btnVoiceTest;
            AppCompatImageView btnVoiceTest = (AppCompatImageView) rootView.findViewById(R.id.btnVoiceTest);
            if (btnVoiceTest == null) {
                break missingId;
            }
            id = R.id.ivCancel;
            AppCompatImageView ivCancel = (AppCompatImageView) rootView.findViewById(R.id.ivCancel);
            if (ivCancel == null) {
                break missingId;
            }
            id = R.id.ivConfirm;
            AppCompatImageView ivConfirm = (AppCompatImageView) rootView.findViewById(R.id.ivConfirm);
            if (ivConfirm == null) {
                break missingId;
            }
            id = R.id.ivRecord;
            AppCompatImageView ivRecord = (AppCompatImageView) rootView.findViewById(R.id.ivRecord);
            if (ivRecord == null) {
                break missingId;
            }
            id = R.id.line;
            // line is fetched as a bare View without a cast, so only its presence is checked, not
            // its type.
            View line = rootView.findViewById(R.id.line);
            if (line == null) {
                break missingId;
            }
            id = R.id.progress;
            ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
            if (progress == null) {
                break missingId;
            }
            id = R.id.tvProgress;
            AppCompatTextView tvProgress = (AppCompatTextView) rootView.findViewById(R.id.tvProgress);
            if (tvProgress == null) {
                break missingId;
            }
            id = R.id.tvTip;
            CloudTextView tvTip = (CloudTextView) rootView.findViewById(R.id.tvTip);
            if (tvTip == null) {
                break missingId;
            }
            id = R.id.tvTitle;
            CloudTextView tvTitle = (CloudTextView) rootView.findViewById(R.id.tvTitle);
            if (tvTitle == null) {
                break missingId;
            }
            // The root cast assumes the layout's top element is a ConstraintLayout. Any other root
            // type throws ClassCastException here after every child check has passed, rather than
            // the missing-view exception.
            return new DialogVoiceBinding((ConstraintLayout) rootView, btnCancel, btnConfirm,
                    btnVoiceTest, ivCancel, ivConfirm, ivRecord, line, progress, tvProgress, tvTip,
                    tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static DialogVoiceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogVoiceBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating without attaching makes inflate return the layout root itself. Adding it
        // afterwards through addView places it in the parent just as attachToRoot true would, but
        // bind still receives the right view.
        View root = inflater.inflate(R.layout.dialog_voice, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
