package islamic.apps.full.quran.download.dialog;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationLoader {

    /**
     * Inflates an anim resource; a set comes back as an AnimationSet.
     */
    public static Animation load(Context context, int animId) {
        return AnimationUtils.loadAnimation(context, animId);
    }
}
