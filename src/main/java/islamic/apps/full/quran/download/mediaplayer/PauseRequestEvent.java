package islamic.apps.full.quran.download.mediaplayer;

/**
 * AudioPlayer handles this with pause(), which does nothing unless playing.
 */
public class PauseRequestEvent {
    // Empty event posted through EventBus
}
