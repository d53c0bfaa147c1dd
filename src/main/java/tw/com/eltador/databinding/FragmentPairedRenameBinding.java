/*
 * Wraps fragment_paired_rename and exposes the next button, the device-name text field and the tip
 * image. bind checks btnNext, etDeviceName, ivTip, tvTip and tvTip2 in order, stops at the first
 * absent id, and throws with its resource name. tvTip and tvTip2 must exist but get no fields. The
 * inflate overloads inflate the layout and hand the root to bind.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class FragmentPairedRenameBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final AppCompatImageButton btnNext;

    /**
     * bind's cast requires the view under this id to be an AppCompatEditText or a subclass of it.
     */
    public final AppCompatEditText etDeviceName;

    public final AppCompatImageView ivTip;

    private FragmentPairedRenameBinding(ConstraintLayout root_, AppCompatImageButton btnNext_,
            AppCompatEditText etDeviceName_, AppCompatImageView ivTip_, CloudTextView tvTip,
            CloudTextView tvTip2) {
        this.root = root_;
        this.btnNext = btnNext_;
        this.etDeviceName = etDeviceName_;
        this.ivTip = ivTip_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * rootView must be the ConstraintLayout root and contain all five ids. tvTip is checked before
     * tvTip2, so a tree missing both reports tvTip. `id` is reassigned before each lookup so it
     * keeps the failing one for the message.
     */
    public static FragmentPairedRenameBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnNext;
            AppCompatImageButton btnNext = (AppCompatImageButton) rootView.findViewById(R.id.btnNext);
            if (btnNext == null) {
                break missingId;
            }
            id = R.id.etDeviceName;
            AppCompatEditText etDeviceName = (AppCompatEditText) rootView.findViewById(R.id.etDeviceName);
            if (etDeviceName == null) {
                break missingId;
            }
            id = R.id.ivTip;
            AppCompatImageView ivTip = (AppCompatImageView) rootView.findViewById(R.id.ivTip);
            if (ivTip == null) {
                break missingId;
            }
            id = R.id.tvTip;
            CloudTextView tvTip = (CloudTextView) rootView.findViewById(R.id.tvTip);
            if (tvTip == null) {
                break missingId;
            }
            id = R.id.tvTip2;
            CloudTextView tvTip2 = (CloudTextView) rootView.findViewById(R.id.tvTip2);
            if (tvTip2 == null) {
                break missingId;
            }
            return new FragmentPairedRenameBinding((ConstraintLayout) rootView, btnNext, etDeviceName,
                    ivTip, tvTip, tvTip2);
        }
        // Reached only through a break. getResourceName maps the failing id to its full
        // package:id/name form for the NullPointerException text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentPairedRenameBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPairedRenameBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating unattached means the layout root, not the parent, reaches bind. With
        // attachToParent true, the root is then added through addView, which needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.fragment_paired_rename, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
