/*
 * Inflates or binds add_device_item, a ConstraintLayout row that must contain an
 * AppCompatImageView ivAdd and a CloudTextView tvName. bind checks ivAdd then tvName and raises a
 * NullPointerException naming the first one absent. Otherwise it returns a binding over the root.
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

public final class AddDeviceItemBinding implements ViewBinding {
 
  private final ConstraintLayout rootView;

  private AddDeviceItemBinding(ConstraintLayout rootView, AppCompatImageView ivAdd,
      CloudTextView tvName) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static AddDeviceItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static AddDeviceItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // When given a parent, the root gets layout params generated by that parent. It joins the
    // parent only if attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.add_device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AddDeviceItemBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // A view with this id that is not an AppCompatImageView fails the implicit cast with
      // ClassCastException instead of being reported as missing.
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

      // The cast requires the row's root element to be a ConstraintLayout.
      return new AddDeviceItemBinding((ConstraintLayout) rootView, ivAdd, tvName);
    }
    // With ivAdd present and tvName absent, the message carries the tvName resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
