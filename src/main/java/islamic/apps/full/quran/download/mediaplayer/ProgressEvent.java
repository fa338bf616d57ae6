/*
 * Position in milliseconds with its track; the constructor accepts a duration but keeps only the
 * position and track.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class ProgressEvent {
    public final int position;
    public final String trackName;

    public ProgressEvent(long duration, int position, String trackName) {
        this.position = position;
        this.trackName = trackName;
    }
}
