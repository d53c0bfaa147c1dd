package g.a;

import android.content.Context;

/**
 * Stand-in for the debug tool that DeviceListFragment names only by this obfuscated name, in a
 * branch that the release build never runs; it does nothing.
 */
public class f {
    public f(Context context) {
    }

    public void e(Context context) {
    }
}
