/*
 * Adds Hilt injection to an activity based on BaseActivity. onCreate injects the activity through
 * the component held by a lazily created ActivityComponentManager before the base class's onCreate
 * runs, and view models are made by Hilt's activity factory when one is available.
 */
package tw.com.eltador.remote.views.remote;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import tw.com.eltador.remote.BaseActivity;

public abstract class Hilt_RemoteActivity extends BaseActivity
    implements GeneratedComponentManager<Object> {
  private volatile ActivityComponentManager componentManager;
  private final Object componentManagerLock = new Object();

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /** Returns the component manager of this activity, creating it on first use. */
  public final ActivityComponentManager componentManager() {
    // Double-checked locking so that the component manager is created only once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          // Checked again under the lock, so concurrent first calls still create a single manager.
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Injection comes first so that the base class's onCreate, and anything it triggers, already
    // sees the injected fields.
    inject();
    super.onCreate(savedInstanceState);
  }

  /** Injects this instance through the generated component. */
  protected void inject() {
    RemoteActivityComponent component = (RemoteActivityComponent) generatedComponent();
    UnsafeCasts.unsafeCast(this);
    // Checked cast: a concrete class other than RemoteActivity throws ClassCastException here.
    component.injectRemoteActivity((RemoteActivity) this);
  }
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory noneFactory = DefaultViewModelFactories.getActivityFactory(this);
    return noneFactory != null ? noneFactory : super.getDefaultViewModelProviderFactory();
  }
}
