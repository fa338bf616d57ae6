/*
 * Carries the new sura number string after an automatic advance or a shuffle pick.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class TrackChangedEvent {
    public final String trackName;

    public TrackChangedEvent(String trackName) {
        this.trackName = trackName;
    }
}
