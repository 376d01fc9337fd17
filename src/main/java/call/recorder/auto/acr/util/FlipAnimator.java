package call.recorder.auto.acr.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;

public class FlipAnimator {

    /**
     * Turns the shown face edge-on and fades it out, then turns the other face from edge-on to
     * flat. showBack flips from front to back, otherwise from back to front. The faces' visibility
     * is the caller's, which resets rotation and alpha at the next bind.
     */
    public static void flipView(Context context, View back, View front, boolean showBack) {
        View from = showBack ? front : back;
        View to = showBack ? back : front;
        long half = context.getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;

        to.setRotationY(90);
        ObjectAnimator out = ObjectAnimator.ofPropertyValuesHolder(from,
                PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, -90),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0)).setDuration(half);
        ObjectAnimator in = ObjectAnimator.ofFloat(to, View.ROTATION_Y, 90, 0).setDuration(half);
        AnimatorSet flip = new AnimatorSet();
        flip.playSequentially(out, in);
        flip.start();
    }
}
