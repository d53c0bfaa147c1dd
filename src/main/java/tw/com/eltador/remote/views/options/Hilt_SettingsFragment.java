package tw.com.eltador.remote.views.options;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import f.a.b.b.c.e_2;
import f.a.c.d_2;

import tw.com.eltador.remote.BaseFragment;

/**
 * Base for the fragment. Injection runs once, on the first attach, and the fragment then reports
 * the wrapped context.
 */
public abstract class Hilt_SettingsFragment<VB extends d.u.a> extends BaseFragment<VB>
    implements f.a.c.b {
  private ContextWrapper contextWrapper;
  private volatile e_2 componentManager;
  private final Object componentManagerLock = new Object();

  /** Sets the context if needed, and injects the fragment if needed. */
  private void injectIfNeeded() {
    if (contextWrapper == null) {
      // The wrapper is set before inject() runs, so a repeated attach does not inject twice.
      contextWrapper = e_2.b(super.getContext(), this);
      inject();
    }
  }

  @Override
  public final Object d() {
    return componentManager().d();
  }

  @Override
  public Context getContext() {
    // Returns null until the fragment is first attached.
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory noneFactory = f.a.b.b.b.a.c(this);
    // Falls back to the default factory when the helper returns null.
    return noneFactory != null ? noneFactory : super.getDefaultViewModelProviderFactory();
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
    // Rejects a second attach to a different activity. The check is skipped on the first attach,
    // while no wrapper is stored yet.
    f.a.c.c.c(
        wrapper == null || e_2.e(wrapper) == activity,
        "onAttach called multiple times with different Context! "
            + "Hilt Fragments should not be retained.");
    injectIfNeeded();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    // Builds the inflater from the wrapped context so that inflated views match getContext().
    return LayoutInflater.from(
        e_2.c(super.onGetLayoutInflater(savedInstanceState), this));
  }

  /** Returns the component manager of this fragment, creating it on first use. */
  public final e_2 componentManager() {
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

  protected e_2 createComponentManager() {
    return new e_2(this);
  }

  /** Injects this instance through the generated component. */
  protected void inject() {
    // The cast depends on d() returning the component that was built for this fragment type.
    SettingsFragmentComponent component = (SettingsFragmentComponent) d();
    d_2.a(this);
    component.injectSettingsFragment((SettingsFragment) this);
  }
}
