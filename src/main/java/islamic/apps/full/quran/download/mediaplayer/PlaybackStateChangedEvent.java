/*
 * Pairs a playback state with its sura number; AudioPlayer posts it from play, pause, reset, stop
 * and playTrack.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class PlaybackStateChangedEvent {
    public final AudioPlayer.PlaybackState state;
    public final String trackName;

    public PlaybackStateChangedEvent(AudioPlayer.PlaybackState state, String trackName) {
        this.state = state;
        this.trackName = trackName;
    }

}
