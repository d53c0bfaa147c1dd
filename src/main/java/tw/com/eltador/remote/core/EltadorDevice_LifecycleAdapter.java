/*
 * Forwards lifecycle events to an EltadorDevice: only ON_DESTROY is acted on, calling its
 * onDestroy, and the catch-all onAny pass does nothing.
 */
package tw.com.eltador.remote.core;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class EltadorDevice_LifecycleAdapter implements GeneratedAdapter {
  final EltadorDevice mReceiver;

  EltadorDevice_LifecycleAdapter(EltadorDevice receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // With a logger present, the call goes ahead only if the logger approves it; without one it
      // always runs.
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        mReceiver.onDestroy();
      }
      return;
    }
  }
}
