package islamic.apps.full.quran.download.mediaplayer;

/**
 * AudioPlayer handles this with play(), which does nothing when already playing.
 */
public class PlayRequestEvent {
    // Empty event posted through EventBus
}
