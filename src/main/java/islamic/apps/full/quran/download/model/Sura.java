package islamic.apps.full.quran.download.model;

/**
 * One entry of the "Suras_Name" array: its id is also the surah's number and reference.
 */
public class Sura {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return id;
    }

    public String getReference() {
        return id;
    }
}
