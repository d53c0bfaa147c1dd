package tw.com.eltador.remote.views.remote;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import tw.com.eltador.remote.BaseActivity;

/**
 * Base for the activity. Its fields are injected in onCreate, before the superclass runs its own
 * setup.
 */
public abstract class Hilt_RemoteActivity extends BaseActivity
    implements f.a.c.b {
  private volatile f.a.b.b.c.a componentManager;
  private final Object componentManagerLock = new Object();

  @Override
  public final Object d() {
    return componentManager().d();
  }

  /** Returns the component manager of this activity, creating it on first use. */
  public final f.a.b.b.c.a componentManager() {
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

  protected f.a.b.b.c.a createComponentManager() {
    return new f.a.b.b.c.a(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Injection must come before super.onCreate so that injected fields are already set during the
    // superclass setup and any restore of state.
    inject();
    super.onCreate(savedInstanceState);
  }

  /** Injects this instance through the generated component. */
  protected void inject() {
    // The cast depends on d() returning the component that was built for this activity.
    RemoteActivityComponent component = (RemoteActivityComponent) d();
    f.a.c.d_2.a(this);
    component.injectRemoteActivity((RemoteActivity) this);
  }
  @Override
  public ViewModelProvider.Factory p() {
    ViewModelProvider.Factory noneFactory = f.a.b.b.b.a.a(this);
    // Uses the helper's factory when it is non-null, and otherwise the superclass one.
    return noneFactory != null ? noneFactory : super.p();
  }
}
