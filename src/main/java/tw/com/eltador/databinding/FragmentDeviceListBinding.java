/*
 * Wraps fragment_device_list: a system button image, a RecyclerView, a WebView, and an included
 * add-device item exposed as its own nested binding. bind looks up each id in order and throws
 * with the name of the first one missing. It builds the nested binding from the included view as
 * soon as that view is found. The inflate overloads inflate the layout and delegate to bind.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class FragmentDeviceListBinding implements ViewBinding {

    private final ConstraintLayout root;

    /**
     * Typed as the included layout's binding rather than as a View, and built from the view found
     * under R.id.btnAddDevice.
     */
    public final AddDeviceItemWithBgBinding btnAddDevice;

    public final AppCompatImageView btnSystem;

    public final RecyclerView recyclerView;

    public final WebView webview;

    private FragmentDeviceListBinding(ConstraintLayout root_,
            AddDeviceItemWithBgBinding btnAddDevice_, AppCompatImageView btnSystem_,
            RecyclerView recyclerView_, WebView webview_) {
        this.root = root_;
        this.btnAddDevice = btnAddDevice_;
        this.btnSystem = btnSystem_;
        this.recyclerView = recyclerView_;
        this.webview = webview_;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.root;
    }

    public static FragmentDeviceListBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.btnAddDevice;
            View btnAddDevice = rootView.findViewById(R.id.btnAddDevice);
            if (btnAddDevice == null) {
                break missingId;
            }
            // The nested bind runs before `id` moves on to btnSystem. Whatever it does with the
            // included view therefore happens before the lookups for btnSystem, recyclerView and
            // webview.
            AddDeviceItemWithBgBinding binding_btnAddDevice = AddDeviceItemWithBgBinding.bind(btnAddDevice);
            id = R.id.btnSystem;
            AppCompatImageView btnSystem = (AppCompatImageView) rootView.findViewById(R.id.btnSystem);
            if (btnSystem == null) {
                break missingId;
            }
            id = R.id.recyclerView;
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.webview;
            WebView webview = (WebView) rootView.findViewById(R.id.webview);
            if (webview == null) {
                break missingId;
            }
            return new FragmentDeviceListBinding((ConstraintLayout) rootView, binding_btnAddDevice,
                    btnSystem, recyclerView, webview);
        }
        // On any break, `id` names the lookup that failed. With btnAddDevice and btnSystem found
        // but no recyclerView, the message names recyclerView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static FragmentDeviceListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentDeviceListBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view as the layout root, which bind casts to
        // ConstraintLayout.
        View root = inflater.inflate(R.layout.fragment_device_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
