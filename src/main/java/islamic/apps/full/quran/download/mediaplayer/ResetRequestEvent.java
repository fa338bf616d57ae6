package islamic.apps.full.quran.download.mediaplayer;

/**
 * AudioPlayer handles this with reset(), reloading the track and zeroing progress.
 */
public class ResetRequestEvent {

    // Empty event posted through EventBus
}
