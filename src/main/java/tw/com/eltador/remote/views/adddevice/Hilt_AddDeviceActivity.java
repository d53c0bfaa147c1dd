/*
 * Supplies AddDeviceActivity with its Hilt activity component and injects it at the start of
 * onCreate. The component manager is created on first use through double-checked locking and is
 * reached through generatedComponent. Injection and the default view model factory both rely on
 * that manager.
 */
package tw.com.eltador.remote.views.adddevice;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

import tw.com.eltador.remote.BaseActivity;

public abstract class Hilt_AddDeviceActivity extends BaseActivity implements GeneratedComponentManager<Object> {
    private volatile ActivityComponentManager componentManager;
    private final Object componentLock = new Object();

    public final ActivityComponentManager getComponentManager() {
        // The volatile field and the second null test under the lock together yield one manager,
        // even if two threads ask at once.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    /**
     * The cast to AddDeviceActivity throws ClassCastException for any other subclass.
     */
    protected void injectActivity() {
        ((AddDeviceActivityInjector) generatedComponent()).injectAddDeviceActivity((AddDeviceActivity) UnsafeCasts.unsafeCast(this));
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        ViewModelProvider.Factory viewModelFactoy = DefaultViewModelFactories.getActivityFactory(this);
        if (viewModelFactoy != null) {
            return viewModelFactoy;
        }
        return super.getDefaultViewModelProviderFactory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate so that BaseActivity's onCreate can already use
        // injected fields.
        injectActivity();
        super.onCreate(savedInstanceState);
    }
}
