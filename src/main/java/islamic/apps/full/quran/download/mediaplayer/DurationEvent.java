/*
 * Carries a prepared track's length in milliseconds; AudioPlayer posts it sticky.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class DurationEvent {
    public long duration;

    public DurationEvent(long duration) {
        this.duration = duration;
    }
}
