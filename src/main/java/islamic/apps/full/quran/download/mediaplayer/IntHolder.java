package islamic.apps.full.quran.download.mediaplayer;

/**
 * Holder for {@code Int} value.
 */
public class IntHolder {
    /**
     * Public and mutable so an anonymous class, which can't reassign a captured local, can pass an
     * int back.
     */
    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
