/*
 * Event with no fields; AudioPlayer starts its one-second progress updates when it receives one.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class StartProgressRequestEvent {

}
