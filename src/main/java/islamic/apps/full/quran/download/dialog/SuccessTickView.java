package islamic.apps.full.quran.download.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The success type's tick: a short stroke down to the bottom, then a long one up to the right.
 * playAnimation draws it from nothing to whole.
 */
public class SuccessTickView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float drawn = 1f;

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF43A047);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The short stroke takes the first third of the animation, the long one the rest.
        float shortPart = Math.min(drawn * 3, 1f);
        float longPart = Math.max((drawn - 1 / 3f) * 1.5f, 0f);
        float bottomX = w * 0.4f;
        float bottomY = h * 0.75f;
        canvas.drawLine(w * 0.2f, h * 0.5f,
                w * 0.2f + (bottomX - w * 0.2f) * shortPart, h * 0.5f + (bottomY - h * 0.5f) * shortPart, paint);
        if (longPart > 0) {
            canvas.drawLine(bottomX, bottomY,
                    bottomX + (w * 0.8f - bottomX) * longPart, bottomY + (h * 0.3f - bottomY) * longPart, paint);
        }
    }

    public void playAnimation() {
        Animation tick = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                drawn = interpolatedTime;
                invalidate();
            }
        };
        tick.setDuration(750);
        startAnimation(tick);
    }
}
