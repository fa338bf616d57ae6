/*
 * Event with an empty constructor and no fields; it carries nothing beyond its class.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class PreviousTrackEvent {

    public PreviousTrackEvent() {
    }
}
