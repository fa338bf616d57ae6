/*
 * Sticky event with the prepared track's duration in milliseconds and its sura number string.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class TrackInfoEvent {
    public final int duration;
    public final String trackName;

    public TrackInfoEvent(int duration, String trackName) {
        this.duration = duration;
        this.trackName = trackName;
    }

}
