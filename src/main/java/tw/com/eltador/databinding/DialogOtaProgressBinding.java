/*
 * Inflates or binds dialog_ota_progress, a ConstraintLayout holding a cancel label, a divider, a
 * circular progress view and a text view. Unlike the other bindings here, it stores each of these
 * children in a public final field after bind has found it. Callers can therefore update the
 * progress and text straight through the binding. bind checks btnCancel, line, progress and
 * textview in that order and throws a NullPointerException naming the first absent id.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eltador.remote.cloudlang.ui.CloudTextView;

import androidx.viewbinding.ViewBinding;

import rjsv.circularview.CircleView;

import tw.com.eltador.remote.R;

public final class DialogOtaProgressBinding implements ViewBinding {
 
  private final ConstraintLayout rootView;

  /**
   * Field names differ from the layout ids: cancelButton is btnCancel, divider is line.
   */
  public final CloudTextView cancelButton;

  public final View divider;

  /**
   * The CircleView found under the progress id. It is non-null whenever the binding exists.
   */
  public final CircleView progress;

  /**
   * The CloudTextView found under the textview id.
   */
  public final CloudTextView textview;

  /**
   * Only bind calls this, after every lookup succeeded. The parameters progressView and textView
   * are stored in the fields progress and textview.
   */
  private DialogOtaProgressBinding(ConstraintLayout rootView, CloudTextView cancelButton,
      View divider, CircleView progressView, CloudTextView textView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.divider = divider;
    this.progress = progressView;
    this.textview = textView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static DialogOtaProgressBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static DialogOtaProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_ota_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogOtaProgressBinding bind(View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      // The cancel control is looked up as a CloudTextView, so the layout must declare that class
      // at btnCancel.
      id = R.id.btnCancel;
      CloudTextView cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      // The divider is typed as plain View, so any view class at the line id passes. Only its
      // absence fails.
      id = R.id.line;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.progress;
      // A view at this id that is not a rjsv CircleView throws ClassCastException here.
      CircleView progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.textview;
      CloudTextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast.
      return new DialogOtaProgressBinding((ConstraintLayout) rootView, cancelButton, divider,
          progressView, textView);
    }
    // For example, if btnCancel and line exist but progress does not, the progress id is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
