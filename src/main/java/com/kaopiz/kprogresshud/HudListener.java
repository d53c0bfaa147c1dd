/*
 * Provides a no-op backkeypress hook for subclasses to override.
 */
package com.kaopiz.kprogresshud;

public class HudListener {
    public void backkeypress() {

    }
}
