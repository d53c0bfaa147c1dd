/*
 * Attaches RenameDeviceFragment, a BaseFragment with a view binding and a second type parameter,
 * to its Hilt fragment component. Its first attach wraps the host context for the component and
 * injects the fragment straight after. getContext and layout inflation then use wrapped contexts.
 * generatedComponent reads from a component manager created lazily under a private lock, and the
 * default view model factory is Hilt's when one exists.
 */
package tw.com.eltador.remote.views.adddevice;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_RenameDeviceFragment<VB extends androidx.viewbinding.ViewBinding, VM> extends BaseFragment<VB, VM> implements GeneratedComponentManager<Object> {
    /**
     * Null until the first attach and never reset here.
     */
    private ContextWrapper componentContext;
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();

    private void createComponentContext() {
        // Ensures the wrap and the injection happen on the first attach only, even when both
        // onAttach overloads run.
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            injectFragment();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = componentContext;
        // Reattaching to a different activity is rejected with IllegalStateException, since the
        // wrapper is tied to the first one.
        Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        createComponentContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        createComponentContext();
    }

    @Override
    public Context getContext() {
        return this.componentContext;
    }

    /**
     * The cast fails with ClassCastException unless the concrete class is RenameDeviceFragment.
     */
    protected void injectFragment() {
        ((RenameDeviceFragmentInjector) generatedComponent()).injectRenameDeviceFragment((RenameDeviceFragment) UnsafeCasts.unsafeCast(this));
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        return LayoutInflater.from(FragmentComponentManager.createContextWrapper(super.onGetLayoutInflater(savedInstanceState), this));
    }

    public final FragmentComponentManager getComponentManager() {
        // Double-checked locking with a volatile field gives every thread the same single manager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = createComponentManager();
                }
            }
        }
        return this.componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        ViewModelProvider.Factory viewModelFactoy = DefaultViewModelFactories.getFragmentFactory(this);
        // Without a Hilt factory, the BaseFragment default is returned.
        if (viewModelFactoy != null) {
            return viewModelFactoy;
        }
        return super.getDefaultViewModelProviderFactory();
    }
}
