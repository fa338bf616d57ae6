package islamic.apps.full.quran.download.model;

import java.util.ArrayList;
import java.util.List;

public class ReciterCollection {
    private final List<Reciter> reciters = new ArrayList<>();

    public List<Reciter> getReciters() {
        return reciters;
    }
}
