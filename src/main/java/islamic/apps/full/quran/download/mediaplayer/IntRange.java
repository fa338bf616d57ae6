/*
 * Mutable holder of public start and end ints, with no check on their order.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class IntRange {
    public int start, end;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
