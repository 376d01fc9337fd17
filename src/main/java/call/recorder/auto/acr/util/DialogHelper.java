/*
 * Builds an alert dialog with the app's dialog style and animation, a title, a message and one OK
 * button that just closes it. Returns null when the context is null, and the caller must show the
 * dialog.
 */
package call.recorder.auto.acr.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import call.recorder.auto.acr.R;

public class DialogHelper {
    public static AlertDialog createDialog(Context context, String title, String message){
        AlertDialog dialog = null ;

        if (context != null) {
            dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_btn_ok, null)
                    .create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
        }

        return dialog;
    }
}
