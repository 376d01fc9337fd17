package call.recorder.auto.acr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import call.recorder.auto.acr.R;

/**
 * Marks the playing row of the player's list with three bars that rise and fall while playing and
 * stand still when paused.
 */
public class WaveBar extends View {

    private static final int BARS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f + 1);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            // Each bar follows its own phase of a slow wave, between a third and the full height.
            double level = playing ? (1 + Math.sin(time / 150.0 + i * 2)) / 2 : 0.5;
            float top = (float) (getHeight() * (1 - (1 + 2 * level) / 3));
            float left = barWidth * (2 * i + 1);
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
