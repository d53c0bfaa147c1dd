/*
 * Wraps dialog_update_mode and exposes only its root and btnCancel, a CloudTextView. bind still
 * requires the iv, line and textview children to be present. The inflate overloads build the tree
 * and pass its root to bind, which checks the four ids in order and throws, naming the first one
 * that is missing.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

public final class DialogUpdateModeBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final CloudTextView btnCancel;

    private DialogUpdateModeBinding(ConstraintLayout root_, CloudTextView btnCancel_,
            AppCompatImageView iv, View line, CloudTextView textview) {
        this.root = root_;
        this.btnCancel = btnCancel_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    public static DialogUpdateModeBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnCancel;
            CloudTextView btnCancel = (CloudTextView) rootView.findViewById(R.id.btnCancel);
            if (btnCancel == null) {
                break missingId;
            }
            id = R.id.iv;
            AppCompatImageView iv = (AppCompatImageView) rootView.findViewById(R.id.iv);
            if (iv == null) {
                break missingId;
            }
            id = R.id.line;
            // line is taken as a plain View with no cast, so any view type with this id passes the
            // check.
            View line = rootView.findViewById(R.id.line);
            if (line == null) {
                break missingId;
            }
            id = R.id.textview;
            CloudTextView textview = (CloudTextView) rootView.findViewById(R.id.textview);
            if (textview == null) {
                break missingId;
            }
            return new DialogUpdateModeBinding((ConstraintLayout) rootView, btnCancel, iv, line, textview);
        }
        // Reached only by a break, when `id` holds the id of the lookup that returned null.
        // getResourceName turns that id into a readable name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static DialogUpdateModeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogUpdateModeBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The layout root, not the parent, comes back here so bind can cast it to
        // ConstraintLayout. Passing attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_update_mode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
