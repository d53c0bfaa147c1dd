/*
 * Callback base class whose methods all have empty bodies, so a subclass overrides only the
 * progress, readiness, ask or view-update events it handles.
 */
package com.ixtetia.legee7;

public class EltadorListener {
    public void showProgress(String message, int timeout) {}
    public void hideProgress() {}
    public void eltadorReadyForNextTask() {}
    public void eltadorReadyForSave() {}
    public void eltadorReadyForDynamic() {}
    public void eltadorReadyForAsk(String strText) {}
    public void eltadorUpdateView() {}
}
