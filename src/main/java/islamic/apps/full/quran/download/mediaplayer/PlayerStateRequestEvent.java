/*
 * Event with no fields; AudioPlayer answers it with a PlayerStateEvent.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class PlayerStateRequestEvent {}
