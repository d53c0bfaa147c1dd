/*
 * Wraps fragment_paired_device and exposes its next button and progress bar. bind checks btnNext,
 * ivTip, progressBar and tvTip in that order and throws on the first missing id. ivTip and tvTip
 * must be present but get no fields. The inflate overloads inflate the layout and delegate to
 * bind.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class FragmentPairedDeviceBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final AppCompatImageButton btnNext;

    public final ProgressBar progressBar;

    private FragmentPairedDeviceBinding(ConstraintLayout root_,
            AppCompatImageButton btnNext_, AppCompatImageView ivTip,
            ProgressBar progressBar_, CloudTextView tvTip) {
        this.root = root_;
        this.btnNext = btnNext_;
        this.progressBar = progressBar_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * `id` is set before each lookup so the throw below reports the right one. For a tree with
     * btnNext and ivTip but no progressBar, the break leaves id at R.id.progressBar and the
     * message names it.
     */
    public static FragmentPairedDeviceBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnNext;
            AppCompatImageButton btnNext = (AppCompatImageButton) rootView.findViewById(R.id.btnNext);
            if (btnNext == null) {
                break missingId;
            }
            id = R.id.ivTip;
            AppCompatImageView ivTip = (AppCompatImageView) rootView.findViewById(R.id.ivTip);
            if (ivTip == null) {
                break missingId;
            }
            id = R.id.progressBar;
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.tvTip;
            CloudTextView tvTip = (CloudTextView) rootView.findViewById(R.id.tvTip);
            if (tvTip == null) {
                break missingId;
            }
            // The root is cast to ConstraintLayout, so a layout whose top element is another type
            // fails here with ClassCastException after every child check has passed.
            return new FragmentPairedDeviceBinding((ConstraintLayout) rootView, btnNext, ivTip,
                    progressBar, tvTip);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentPairedDeviceBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPairedDeviceBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // inflate returns the layout root only when attachToRoot is false, and bind needs that
        // root. A true attachToParent then adds it to parent, which must not be null.
        View root = inflater.inflate(R.layout.fragment_paired_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
