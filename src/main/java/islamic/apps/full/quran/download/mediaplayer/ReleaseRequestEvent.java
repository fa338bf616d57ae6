package islamic.apps.full.quran.download.mediaplayer;

/**
 * AudioPlayer only stops progress updates here; the MediaPlayer itself stays alive.
 */
public class ReleaseRequestEvent {


    // Empty event posted through EventBus
}
