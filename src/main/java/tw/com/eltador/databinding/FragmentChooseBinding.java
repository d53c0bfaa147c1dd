/*
 * Wraps fragment_choose, whose root is a ScrollView holding a ConstraintLayout container and six
 * device image views. bind checks container first, then device1 through device6 in order, and
 * throws with the name of the first id not found. The inflate overloads inflate the layout and
 * delegate to bind. The six images are exposed as fields; container is required but has no field.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class FragmentChooseBinding implements ViewBinding {

    /**
     * Unlike most of these bindings, the root is a ScrollView, so getRoot's return type narrows to
     * ScrollView and bind casts rootView to it.
     */
    private final ScrollView root;

    public final AppCompatImageView device1;

    public final AppCompatImageView device2;

    public final AppCompatImageView device3;

    public final AppCompatImageView device4;

    public final AppCompatImageView device5;

    public final AppCompatImageView device6;

    private FragmentChooseBinding(ScrollView root_, ConstraintLayout container,
            AppCompatImageView device1_, AppCompatImageView device2_,
            AppCompatImageView device3_, AppCompatImageView device4_,
            AppCompatImageView device5_, AppCompatImageView device6_) {
        this.root = root_;
        this.device1 = device1_;
        this.device2 = device2_;
        this.device3 = device3_;
        this.device4 = device4_;
        this.device5 = device5_;
        this.device6 = device6_;
    }

    @Override
    public ScrollView getRoot() {
        return this.root;
    }

    /**
     * rootView must be a ScrollView containing all seven ids. Because container is checked before
     * any device, a tree lacking both container and device3 reports container. With container
     * present and device3 absent, the first two device checks pass and the message names device3.
     */
    public static FragmentChooseBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.container;
            ConstraintLayout container = (ConstraintLayout) rootView.findViewById(R.id.container);
            if (container == null) {
                break missingId;
            }
            id = R.id.device1;
            AppCompatImageView device1 = (AppCompatImageView) rootView.findViewById(R.id.device1);
            if (device1 == null) {
                break missingId;
            }
            id = R.id.device2;
            AppCompatImageView device2 = (AppCompatImageView) rootView.findViewById(R.id.device2);
            if (device2 == null) {
                break missingId;
            }
            id = R.id.device3;
            AppCompatImageView device3 = (AppCompatImageView) rootView.findViewById(R.id.device3);
            if (device3 == null) {
                break missingId;
            }
            id = R.id.device4;
            AppCompatImageView device4 = (AppCompatImageView) rootView.findViewById(R.id.device4);
            if (device4 == null) {
                break missingId;
            }
            id = R.id.device5;
            AppCompatImageView device5 = (AppCompatImageView) rootView.findViewById(R.id.device5);
            if (device5 == null) {
                break missingId;
            }
            id = R.id.device6;
            AppCompatImageView device6 = (AppCompatImageView) rootView.findViewById(R.id.device6);
            if (device6 == null) {
                break missingId;
            }
            // All six devices share one type, so this argument order must line up with the
            // constructor's parameters. Otherwise each field would silently point at the wrong
            // image.
            return new FragmentChooseBinding((ScrollView) rootView, container, device1, device2,
                    device3, device4, device5, device6);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentChooseBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentChooseBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Not attaching during inflate keeps the returned view as the ScrollView root that bind
        // expects. attachToParent true requires a non-null parent for addView.
        View root = inflater.inflate(R.layout.fragment_choose, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
