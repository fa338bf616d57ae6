/*
 * Reply to PlayerStateRequestEvent: 2 means playing, 1 paused and 0 no player, together with the
 * track.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class PlayerStateEvent {
    public int state;
    public String trackName;

    public PlayerStateEvent(int state, String trackName) {
        this.state = state;
        this.trackName = trackName;
    }
}
