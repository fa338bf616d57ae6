/*
 * Holds a mutable name, while the total time, subtitle and image URL setters take their values and
 * store nothing.
 */
package islamic.apps.full.quran.download.mediaplayer;

public class NamedItem {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalTime(Long totalTime) {
    }

    public void setSubtitle(String subtitle) {
    }

    public void setImageUrl(String imageUrl) {
    }
}
