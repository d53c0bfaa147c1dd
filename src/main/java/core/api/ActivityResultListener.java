/*
 * Callbacks with the same signatures as an activity's result and saved-state methods.
 */
package core.api;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultListener
{

	void onActivityResult(int requestCode, int resultCode, Intent intent);

	void onSaveInstanceState(Bundle outState);

	void onRestoreInstanceState(Bundle savedInstanceState);

}
