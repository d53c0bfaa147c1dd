/*
 * Inflates or binds device_item, a ConstraintLayout row holding a remove button, device image and
 * name text. bind looks up btnRemove, ivDevice and tvName in that order and throws a
 * NullPointerException naming the first missing one. When all three are present it returns a
 * binding over the root.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class DeviceItemBinding implements ViewBinding {
 
  private final ConstraintLayout rootView;

  private DeviceItemBinding(ConstraintLayout rootView, AppCompatImageView btnRemove,
      AppCompatImageView ivDevice, AppCompatTextView tvName) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static DeviceItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static DeviceItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Uses parent only for layout params. The root is added to parent solely when attachToParent
    // is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DeviceItemBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // btnRemove is declared as AppCompatImageView, so the layout must use that class or a
      // subclass at this id.
      id = R.id.btnRemove;
      AppCompatImageView btnRemove = rootView.findViewById(id);
      if (btnRemove == null) {
        break missingId;
      }

      id = R.id.ivDevice;
      AppCompatImageView ivDevice = rootView.findViewById(id);
      if (ivDevice == null) {
        break missingId;
      }

      id = R.id.tvName;
      // tvName here must be an AppCompatTextView, whereas the add-device rows require a
      // CloudTextView under the same id. A layout swap between them would fail the cast.
      AppCompatTextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      // Requires the root element to be a ConstraintLayout.
      return new DeviceItemBinding((ConstraintLayout) rootView, btnRemove, ivDevice, tvName);
    }
    // If ivDevice is the first null lookup, this reports ivDevice even when tvName is also
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
