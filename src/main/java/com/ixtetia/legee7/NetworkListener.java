/*
 * Callbacks for connectivity going up or down and for a session becoming invalid.
 */
package com.ixtetia.legee7;

public interface NetworkListener {
    void phoneOnline();
    void phoneOffline();
    void sessionInvalid();
}
