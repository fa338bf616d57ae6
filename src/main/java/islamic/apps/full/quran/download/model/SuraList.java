package islamic.apps.full.quran.download.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SuraList {
    @SerializedName("Suras_Name")
    private List<Sura> suras;

    public List<Sura> getSuras() {
        return suras;
    }
}
