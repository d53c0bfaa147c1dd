/*
 * Inflates or binds activity_splash, whose root is a ConstraintLayout with no child views that
 * bind checks. inflate always routes through bind. bind only guards against a null view and casts
 * it.
 */
package tw.com.eltador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;

import tw.com.eltador.remote.R;

public final class ActivitySplashBinding implements ViewBinding {

  private final ConstraintLayout rootView;

  private ActivitySplashBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

 
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

 
  public static ActivitySplashBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

 
  public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated with parent's params and then added only if attachToParent is set,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySplashBinding bind(View rootView) {
    // Without child lookups nothing else would dereference rootView, and casting null succeeds in
    // Java. This check keeps a binding from being built around a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // ClassCastException if the non-null root is not a ConstraintLayout.
    return new ActivitySplashBinding((ConstraintLayout) rootView);
  }
}
