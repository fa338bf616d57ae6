package islamic.apps.full.quran.download;

import java.util.Collections;
import java.util.List;

/**
 * Highlight colours for the chosen row, picked by AppPreferences.getLineColor().
 */
public class ColorThemes {

    public static final List<ColorTheme> themes = Collections.singletonList(new ColorTheme(0x59DEB651));

    public static class ColorTheme {
        public final int color;

        ColorTheme(int color) {
            this.color = color;
        }
    }
}
