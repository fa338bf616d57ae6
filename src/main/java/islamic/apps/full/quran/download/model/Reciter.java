package islamic.apps.full.quran.download.model;

/**
 * A reciter of the bundled lists. Two reciters are equal when their ids are.
 */
public class Reciter {
    private final String id;
    private String name;
    private String server;
    private String count;

    public Reciter(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * The Server value as given; callers append "NNN.mp3" to it.
     */
    public String getBaseUrl() {
        return server;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reciter && id.equals(((Reciter) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
