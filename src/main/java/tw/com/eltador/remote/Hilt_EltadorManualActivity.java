/*
 * Base for EltadorManualActivity that injects its dependencies at creation and routes default
 * ViewModel creation through Hilt. The activity component manager is created once on first use,
 * and generatedComponent reads the component from it. onCreate uses that component to inject the
 * activity before BaseActivity's onCreate runs.
 */
package tw.com.eltador.remote;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_EltadorManualActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * volatile, together with the second null check under componentLock, means only one manager is
   * ever created when threads race, and an unlocked reader sees it fully built.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  public final ActivityComponentManager getActivityComponent() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createActivityComponent();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createActivityComponent() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getActivityComponent().generatedComponent();
  }
  protected void injectActivity() {
    EltadorManualActivity_GeneratedInjector injector = ((EltadorManualActivity_GeneratedInjector) generatedComponent());
      UnsafeCasts.unsafeCast(this);
      injector.injectEltadorManualActivity((EltadorManualActivity) this);

  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must precede super.onCreate so injected fields are ready for BaseActivity and the subclass.
    injectActivity();
    super.onCreate(savedInstanceState);
  }

  @Override
  @NonNull
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's activity factory is preferred, and the inherited factory is used only when this
    // returns null.
    ViewModelProvider.Factory result = DefaultViewModelFactories.getActivityFactory(this);
    if (result != null) {
      return result;
    }
    return super.getDefaultViewModelProviderFactory();
  }
}
