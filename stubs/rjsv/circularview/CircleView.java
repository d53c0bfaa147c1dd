package rjsv.circularview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for rjsv's CircularView library (rjsv.circularview, not served by the registry): the
 * view class that the OTA progress dialog's layout and binding name; the app calls none of its
 * members.
 */
public class CircleView extends View {
    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
