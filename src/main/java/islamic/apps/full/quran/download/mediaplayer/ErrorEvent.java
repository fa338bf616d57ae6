/*
 * Carries the string resource id of a load-failure message posted by AudioPlayer.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class ErrorEvent {
    public int messageResId;
    public ErrorEvent(int resId) {
        this.messageResId = resId;
    }
}
