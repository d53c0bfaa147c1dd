/*
 * Wraps the dialog_player layout so callers get its progress bar, progress text, title and cancel
 * frame as typed fields instead of repeated findViewById calls. Either inflate overload builds the
 * view tree and hands its root to bind. bind looks up every required child in a fixed order and
 * fails on the first one that is absent. bind can also be called directly on a tree inflated
 * elsewhere, and each instance only holds references into that one tree, set once in the
 * constructor.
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

public final class DialogPlayerBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final FrameLayout btnCancel;

    public final ProgressBar progress;

    public final AppCompatTextView tvProgress;

    public final CloudTextView tvTitle;

    private DialogPlayerBinding(ConstraintLayout root_, FrameLayout btnCancel_,
            AppCompatImageView ivCancel, ProgressBar progress_,
            AppCompatTextView tvProgress_, CloudTextView tvTitle_) {
        this.root = root_;
        this.btnCancel = btnCancel_;
        this.progress = progress_;
        this.tvProgress = tvProgress_;
        this.tvTitle = tvTitle_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * rootView must itself be a ConstraintLayout, since it is cast to one, and it must contain all
     * five ids. `id` is overwritten before each lookup, so a break out of the labeled block leaves
     * it holding the id that failed. For example, if btnCancel is found but ivCancel is not, the
     * message carries ivCancel's resource name in package:id/ivCancel form.
     */
    public static DialogPlayerBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnCancel;
            FrameLayout btnCancel = (FrameLayout) rootView.findViewById(R.id.btnCancel);
            if (btnCancel == null) {
                break missingId;
            }
            id = R.id.ivCancel;
            AppCompatImageView ivCancel = (AppCompatImageView) rootView.findViewById(R.id.ivCancel);
            if (ivCancel == null) {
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
            id = R.id.tvTitle;
            CloudTextView tvTitle = (CloudTextView) rootView.findViewById(R.id.tvTitle);
            if (tvTitle == null) {
                break missingId;
            }
            return new DialogPlayerBinding((ConstraintLayout) rootView, btnCancel, ivCancel, progress,
                    tvProgress, tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static DialogPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false, inflate returns the layout's own root rather than the parent,
        // which is what bind needs, while the parent still supplies layout params. A true
        // attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.dialog_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
