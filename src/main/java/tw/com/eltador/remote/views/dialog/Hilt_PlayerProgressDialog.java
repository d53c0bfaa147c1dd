package tw.com.eltador.remote.views.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.android.internal.managers.FragmentComponentManager;

/**
 * Base for the dialog. Injection runs once, on the first attach, and the fragment then reports the
 * wrapped context instead of the host's own.
 */
public abstract class Hilt_PlayerProgressDialog<VB extends androidx.viewbinding.ViewBinding, VM extends androidx.lifecycle.ViewModel>
    extends BaseDialogFragment<VB, VM> implements GeneratedComponentManager<Object> {
  /** The component manager for this fragment, created on first use. */
  private volatile FragmentComponentManager componentManager;

  /** An object used to lock initialization of the component manager. */
  private final Object componentManagerLock = new Object();

  /** Context wrapper created on first attach. */
  private ContextWrapper contextWrapper;

  /** Sets the context if needed, and injects the fragment if needed. */
  private void injectIfNeeded() {
    if (contextWrapper == null) {
      // The wrapper is set before inject() runs, so a second attach skips injection. This is also
      // why getContext() is non-null only after the first attach.
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      inject();
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public Context getContext() {
    // Returns null before the first attach, not the superclass context, so callers must not use it
    // earlier.
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory noneFactory = DefaultViewModelFactories.getFragmentFactory(this);
    // Falls back to the default factory when the helper returns null.
    return noneFactory != null ? noneFactory : super.getDefaultViewModelProviderFactory();
  }

  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  /** Returns the component manager of this fragment, creating it on first use. */
  public final FragmentComponentManager componentManager() {
    // Double-checked locking so that the component manager is created only once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    injectIfNeeded();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // Fails when a second attach brings a different activity than the one the stored wrapper
    // holds. The check is skipped before the first attach, while the wrapper is still null.
    Preconditions.checkState(
        wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! "
            + "Hilt Fragments should not be retained.");
    injectIfNeeded();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    // Builds the inflater from the wrapped context so that views inflated here see the same
    // context as getContext().
    return LayoutInflater.from(
        FragmentComponentManager.createContextWrapper(super.onGetLayoutInflater(savedInstanceState), this));
  }

  /** Injects this instance through the generated component. */
  protected void inject() {
    // The cast depends on generatedComponent() returning the component that was built for this dialog type.
    PlayerProgressDialogComponent component = (PlayerProgressDialogComponent) generatedComponent();
    UnsafeCasts.unsafeCast(this);
    component.injectPlayerProgressDialog(UnsafeCasts.<PlayerProgressDialog>unsafeCast(this));
  }
}
