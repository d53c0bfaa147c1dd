/*
 * Builds a dialog for the activity passed in.
 */
package meldatia.dialog;

import android.app.Activity;
import android.app.Dialog;

public interface DialogFactory
{

	Dialog createDialog(Activity activity);

}
