/*
 * Wraps fragment_langpack_list and exposes its RecyclerView and Toolbar. inflate builds the tree
 * and passes its root to bind. bind checks recyclerView, then toolbar, and throws naming whichever
 * is missing first.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class FragmentLangpackListBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final RecyclerView recyclerView;

    /**
     * This is the androidx.appcompat Toolbar, so the view under this id must be that class or a
     * subclass, or the cast in bind fails.
     */
    public final Toolbar toolbar;

    private FragmentLangpackListBinding(ConstraintLayout root_, RecyclerView recyclerView_,
            Toolbar toolbar_) {
        this.root = root_;
        this.recyclerView = recyclerView_;
        this.toolbar = toolbar_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * rootView must be a ConstraintLayout. If both ids are missing, only recyclerView is reported
     * because it is checked first.
     */
    public static FragmentLangpackListBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.recyclerView;
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            if (toolbar == null) {
                break missingId;
            }
            return new FragmentLangpackListBinding((ConstraintLayout) rootView, recyclerView,
                    toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentLangpackListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentLangpackListBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the layout root for bind. Attaching happens
        // afterwards through addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_langpack_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
