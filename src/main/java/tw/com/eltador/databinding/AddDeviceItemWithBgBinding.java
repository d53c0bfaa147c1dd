/*
 * Inflates or binds add_device_item_with_bg. It requires the same ivAdd and tvName ids and view
 * types as add_device_item, but reads a different layout resource. bind checks ivAdd, then tvName,
 * throwing a NullPointerException that names the first absent id. Otherwise it wraps the
 * ConstraintLayout root.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class AddDeviceItemWithBgBinding implements ViewBinding {
 
  private final ConstraintLayout rootView;

  private AddDeviceItemWithBgBinding(ConstraintLayout rootView, AppCompatImageView ivAdd,
      CloudTextView tvName) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static AddDeviceItemWithBgBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static AddDeviceItemWithBgBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // This layout resource is what separates this binding from AddDeviceItemBinding. Both layouts
    // must define ivAdd and tvName for their bindings to succeed.
    View root = inflater.inflate(R.layout.add_device_item_with_bg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AddDeviceItemWithBgBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The ids are shared with add_device_item, but the lookup only searches the tree passed in,
      // so there is no clash between the two layouts.
      id = R.id.ivAdd;
      AppCompatImageView ivAdd = rootView.findViewById(id);
      if (ivAdd == null) {
        break missingId;
      }

      id = R.id.tvName;
      CloudTextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      // ClassCastException if this layout's root is not a ConstraintLayout.
      return new AddDeviceItemWithBgBinding((ConstraintLayout) rootView, ivAdd, tvName);
    }
    // The message names whichever of ivAdd or tvName returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
