/*
 * Declares an empty class with no fields or methods of its own.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class Marker {

}
