/*
 * Wraps fragment_about and gives callers the language row, the language label and the version
 * text. bind looks up four ids in order and throws on the first missing one. The inflate overloads
 * inflate the layout and route through bind. Once built, the fields point into that one view tree
 * and never change.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import tw.com.eltador.remote.R;

/**
 * Binding for fragment_about; tvEltador is checked but not exposed.
 */
public final class FragmentAboutBinding implements ViewBinding {

    private final ConstraintLayout root;

    public final LinearLayout layoutLanguage;

    public final AppCompatTextView tvLang;

    public final CloudTextView tvVersion;

    /**
     * tvEltador is an AppCompatImageView despite its tv prefix; bind() casts it as one.
     */
    private FragmentAboutBinding(ConstraintLayout root_, LinearLayout layoutLanguage_,
            AppCompatImageView tvEltador, AppCompatTextView tvLang_,
            CloudTextView tvVersion_) {
        this.root = root_;
        this.layoutLanguage = layoutLanguage_;
        this.tvLang = tvLang_;
        this.tvVersion = tvVersion_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    /**
     * Lookup order is layoutLanguage, tvEltador, tvLang, tvVersion. On the first null, `id` still
     * holds that id and control jumps past the return to the throw. For a layout lacking only
     * tvVersion, the three earlier checks pass and the message names tvVersion.
     */
    public static FragmentAboutBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.layoutLanguage;
            LinearLayout layoutLanguage = (LinearLayout) rootView.findViewById(R.id.layoutLanguage);
            if (layoutLanguage == null) {
                break missingId;
            }
            id = R.id.tvEltador;
            // A view with this id that is not an AppCompatImageView raises ClassCastException here
            // instead of the missing-view error.
            AppCompatImageView tvEltador = (AppCompatImageView) rootView.findViewById(R.id.tvEltador);
            if (tvEltador == null) {
                break missingId;
            }
            id = R.id.tvLang;
            AppCompatTextView tvLang = (AppCompatTextView) rootView.findViewById(R.id.tvLang);
            if (tvLang == null) {
                break missingId;
            }
            id = R.id.tvVersion;
            CloudTextView tvVersion = (CloudTextView) rootView.findViewById(R.id.tvVersion);
            if (tvVersion == null) {
                break missingId;
            }
            return new FragmentAboutBinding((ConstraintLayout) rootView, layoutLanguage, tvEltador,
                    tvLang, tvVersion);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentAboutBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentAboutBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate returning the layout root, which bind casts to
        // ConstraintLayout, while the parent argument still shapes its layout params.
        View root = inflater.inflate(R.layout.fragment_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
