/*
 * Shows a toast with the given text and duration.
 */
package call.recorder.auto.acr.view;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
