package call.recorder.auto.acr.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import call.recorder.auto.acr.R;

/**
 * A screen of the app. Overlay screens are added over MainActivity's main_layout with the back
 * stack, and MainActivity hands the back key to the top one's goBack.
 */
public class BaseFragment extends Fragment {

   protected AlertDialog dialog;

   protected void showDialog(AlertDialog.Builder builder) {
      dialog = builder.create();
      if (dialog.getWindow() != null) {
         dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
      }
      dialog.show();
   }

   public void goBack() {
      if (getActivity() != null) {
         getActivity().getSupportFragmentManager().popBackStack();
      }
   }
}
