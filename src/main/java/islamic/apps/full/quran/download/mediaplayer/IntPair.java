/*
 * Mutable pair of two public ints, both set by the constructor.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class IntPair {
    public int first, second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
