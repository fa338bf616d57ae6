/*
 * Asks AudioPlayer to seek to a position in milliseconds; the request applies only while playing.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class SeekRequestEvent {
    public final int position;

    public SeekRequestEvent(int position) {
        this.position = position;
    }
}
