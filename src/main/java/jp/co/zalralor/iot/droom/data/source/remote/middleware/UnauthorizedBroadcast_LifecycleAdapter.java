/*
 * Ties an UnauthorizedBroadcast to a lifecycle: the owner's start calls register and its stop
 * calls unregister, so the receiver is active only between those two events.
 */
package jp.co.zalralor.iot.droom.data.source.remote.middleware;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class UnauthorizedBroadcast_LifecycleAdapter implements GeneratedAdapter {

    public final UnauthorizedBroadcast mReceiver;

    public UnauthorizedBroadcast_LifecycleAdapter(UnauthorizedBroadcast receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Only the pass for a specific event acts; the onAny pass has nothing to run.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is given, it keeps register from being invoked twice for one event;
            // with no logger, the call goes straight through.
            if (!hasLogger || logger.approveCall("register", 1)) {
                mReceiver.register();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("unregister", 1)) {
                mReceiver.unregister();
            }
            return;
        }
    }
}
