/*
 * Loading flag; AudioPlayer posts true, then false, around each loadTrack.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class LoadingStateEvent {
    public boolean loading;

    public LoadingStateEvent(boolean loading) {
        this.loading = loading;
    }
}
