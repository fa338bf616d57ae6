/*
 * Mutable holder of three public int fields, all set by the constructor.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class IntTriple {
    public int first, second, third;

    public IntTriple(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
