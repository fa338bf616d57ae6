package islamic.apps.full.quran.download.loader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import islamic.apps.full.mp3.quran.offline.quran.reading.R;
import islamic.apps.full.quran.download.model.Sura;
import islamic.apps.full.quran.download.model.SuraList;
import islamic.apps.full.quran.download.mediaplayer.NamedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader whose result is the resource-named sura list; it also offers static access to the
 * fixed-name cache and helpers to turn suras into names or NamedItem entries.
 */
public class SuraLoader extends BaseLoader<List<Sura>> {

    /**
     * Holds the resource-based JSON text, null until buildJson() runs; the constructor fills it,
     * so parseJson() can run on any instance built through that constructor.
     */
    public String suraJson;
    /**
     * Kept so buildJson() can read the sura names from string resources.
     */
    private final Context context;

    /**
     * Class-wide cache of the fixed-name suras; once filled it is reused by every instance, and
     * its entries are matched by position with each instance's list.
     */
    private static List<Sura> cachedSuras;

    /**
     * Stores the Context before calling buildJson(), because building the JSON reads every name
     * through that Context.
     */
    public SuraLoader(Context context) {
        super(context);
        this.context = context;
        buildJson();
    }

    /**
     * Parses the JSON literal into the cache only when the cache is null or empty, so repeated
     * calls from load() cost one check after the first success.
     */
    protected static void initCache() {
        try {
            // suras are static so cache for future
            if (cachedSuras == null || cachedSuras.isEmpty()) {
                // The ids run from 1 to 114 in the same order as the resource-based JSON, which
                // keeps index i of the cache on the same sura as index i of a loaded list.
                String json = "{\"Suras_Name\": [{\"id\": \"1\",\"name\": \"الفاتحة\"},{\"id\": \"2\",\"name\": \"البقرة\"},{\"id\": \"3\",\"name\":  \"آل عمران\"},{\"id\": \"4\",\"name\": \"النساء\"},{\"id\": \"5\",\"name\": \"المائدة\"},{\"id\": \"6\",\"name\": \"الأنعام\"},{\"id\": \"7\",\"name\": \"الأعراف\"},{\"id\": \"8\",\"name\": \"الأنفال\"},{\"id\": \"9\",\"name\": \"التوبة\"},{\"id\": \"10\",\"name\": \"يونس\"},{\"id\": \"11\",\"name\": \"هود\"},{\"id\": \"12\",\"name\": \"يوسف\"},{\"id\": \"13\",\"name\": \"الرعد\"},{\"id\": \"14\",\"name\": \"إبراهيم\"},{\"id\": \"15\",\"name\": \"الحجر\"},{\"id\": \"16\",\"name\": \"النحل\"},{\"id\": \"17\",\"name\": \"الإسراء\"},{\"id\": \"18\",\"name\": \"الكهف\"},{\"id\": \"19\",\"name\": \"مريم\"},{\"id\": \"20\",\"name\": \"طه\"},{\"id\": \"21\",\"name\": \"الأنبياء\"},{\"id\": \"22\",\"name\": \"الحج\"},{\"id\": \"23\",\"name\": \"المؤمنون\"},{\"id\": \"24\",\"name\": \"النور\"},{\"id\": \"25\",\"name\": \"الفرقان\"},{\"id\": \"26\",\"name\": \"الشعراء\"},{\"id\": \"27\",\"name\": \"النمل\"},{\"id\": \"28\",\"name\": \"القصص\"},{\"id\": \"29\",\"name\": \"العنكبوت\"},{\"id\": \"30\",\"name\": \"الروم\"},{\"id\": \"31\",\"name\": \"لقمان\"},{\"id\": \"32\",\"name\": \"السجدة\"},{\"id\": \"33\",\"name\": \"الأحزاب\"},{\"id\": \"34\",\"name\": \"سبأ\"},{\"id\": \"35\",\"name\": \"فاطر\"},{\"id\": \"36\",\"name\": \"يس\"},{\"id\": \"37\",\"name\": \"الصافات\"},{\"id\": \"38\",\"name\": \"ص\"},{\"id\": \"39\",\"name\": \"الزمر\"},{\"id\": \"40\",\"name\": \"غافر\"},{\"id\": \"41\",\"name\": \"فصلت\"},{\"id\": \"42\",\"name\": \"الشورى\"},{\"id\": \"43\",\"name\": \"الزخرف\"},{\"id\": \"44\",\"name\": \"الدخان\"},{\"id\": \"45\",\"name\": \"الجاثية\"},{\"id\": \"46\",\"name\": \"الأحقاف\"},{\"id\": \"47\",\"name\": \"محمد\"},{\"id\": \"48\",\"name\": \"الفتح\"},{\"id\": \"49\",\"name\": \"الحجرات\"},{\"id\": \"50\",\"name\": \"ق\"},{\"id\": \"51\",\"name\": \"الذاريات\"},{\"id\": \"52\",\"name\": \"الطور\"},{\"id\": \"53\",\"name\": \"النجم\"},{\"id\": \"54\",\"name\": \"القمر\"},{\"id\": \"55\",\"name\": \"الرحمن\"},{\"id\": \"56\",\"name\": \"الواقعة\"},{\"id\": \"57\",\"name\": \"الحديد\"},{\"id\": \"58\",\"name\": \"المجادلة\"},{\"id\": \"59\",\"name\": \"الحشر\"},{\"id\": \"60\",\"name\": \"الممتحنة\"},{\"id\": \"61\",\"name\": \"الصف\"},{\"id\": \"62\",\"name\": \"الجمعة\"},{\"id\": \"63\",\"name\": \"المنافقون\"},{\"id\": \"64\",\"name\": \"التغابن\"},{\"id\": \"65\",\"name\": \"الطلاق\"},{\"id\": \"66\",\"name\": \"التحريم\"},{\"id\": \"67\",\"name\": \"الملك\"},{\"id\": \"68\",\"name\": \"القلم\"},{\"id\": \"69\",\"name\": \"الحقة\"},{\"id\": \"70\",\"name\": \"المعارج\"},{\"id\": \"71\",\"name\": \"نوح\"},{\"id\": \"72\",\"name\": \"الجن\"},{\"id\": \"73\",\"name\": \"المزمل\"},{\"id\": \"74\",\"name\": \"المدثر\"},{\"id\": \"75\",\"name\": \"القيامة\"},{\"id\": \"76\",\"name\": \"الإنسان\"},{\"id\": \"77\",\"name\": \"المرسلات\"},{\"id\": \"78\",\"name\": \"النبأ\"},{\"id\": \"79\",\"name\": \"النازعات\"},{\"id\": \"80\",\"name\": \"عبس\"},{\"id\": \"81\",\"name\": \"التكوير\"},{\"id\": \"82\",\"name\": \"الإنفطار\"},{\"id\": \"83\",\"name\": \"المطففين\"},{\"id\": \"84\",\"name\": \"الإنشقاق\"},{\"id\": \"85\",\"name\": \"البروج\"},{\"id\": \"86\",\"name\": \"الطارق\"},{\"id\": \"87\",\"name\": \"الأعلى\"},{\"id\": \"88\",\"name\": \"الغاشيات\"},{\"id\": \"89\",\"name\": \"الفجر\"},{\"id\": \"90\",\"name\": \"البلد\"},{\"id\": \"91\",\"name\": \"الشمس\"},{\"id\": \"92\",\"name\": \"الليل\"},{\"id\": \"93\",\"name\": \"الضحى\"},{\"id\": \"94\",\"name\": \"الشرح\"},{\"id\": \"95\",\"name\": \"التين\"},{\"id\": \"96\",\"name\": \"العلق\"},{\"id\": \"97\",\"name\": \"القدر\"},{\"id\": \"98\",\"name\": \"البينه\"},{\"id\": \"99\",\"name\": \"الزلزلة\"},{\"id\": \"100\",\"name\": \"العاديات\"},{\"id\": \"101\",\"name\": \"القارعة\"},{\"id\": \"102\",\"name\": \"التكاثر\"},{\"id\": \"103\",\"name\": \"العصر\"},{\"id\": \"104\",\"name\": \"الهمزة\"},{\"id\": \"105\",\"name\": \"الفيل\"},{\"id\": \"106\",\"name\": \"قريش\"},{\"id\": \"107\",\"name\": \"الماعون\"},{\"id\": \"108\",\"name\": \"الكوثر\"},{\"id\": \"109\",\"name\": \"الكافرون\"},{\"id\": \"110\",\"name\": \"النصر\"},{\"id\": \"111\",\"name\": \"المسد\"},{\"id\": \"112\",\"name\": \"الإخلاص\"},{\"id\": \"113\",\"name\": \"الفلق\"},{\"id\": \"114\",\"name\": \"الناس\"}]}";
                // Builds a Gson instance only to map the JSON into the SuraList model.
                Gson gson = new GsonBuilder().serializeNulls().create();
                // Gson reads the "Suras_Name" array into a SuraList, whose getSuras() then gives
                // the ordered sura list.
                SuraList list = gson.fromJson(json, SuraList.class);
                // The cache is assigned only after a full parse, so a failing parse leaves it as
                // it was before the call.
                cachedSuras = list.getSuras();
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so callers do not get an exception and must handle
            // a cache that may still be null.
            e.printStackTrace();
        }
    }

    /**
     * Gives static access to the fixed-name list without creating a loader; it fills the cache on
     * first use but only checks for null, so an empty cache is returned as it is.
     */
    public static List<Sura> getSuras(){
        if (cachedSuras == null) initCache();
        return cachedSuras;
    }

    /**
     * Builds the JSON only once per instance and keeps it in suraJson, so later calls return the
     * same text without reading the resources again.
     */
    private String buildJson(){
        // Each name is read with context.getString and inserted between quotes without escaping,
        // so a resource name must not contain a double quote or backslash or the JSON will not
        // parse; the text follows the same "Suras_Name" layout as the cached literal so both parse
        // into SuraList.
        if (suraJson == null) suraJson = "{\"Suras_Name\": [" +
                "{\"id\": \"1\",\"name\": \""+context.getString(R.string.al_fatihah)+"\"}," +
                "{\"id\": \"2\",\"name\": \""+context.getString(R.string.al_baqarah)+"\"}," +
                "{\"id\": \"3\",\"name\":  \""+context.getString(R.string.al_imran)+"\"}," +
                "{\"id\": \"4\",\"name\": \""+context.getString(R.string.an_nisa)+"\"}," +
                "{\"id\": \"5\",\"name\": \""+context.getString(R.string.al_maidah)+"\"}," +
                "{\"id\": \"6\",\"name\": \""+context.getString(R.string.al_anam)+"\"}," +
                "{\"id\": \"7\",\"name\": \""+context.getString(R.string.al_araf)+"\"}," +
                "{\"id\": \"8\",\"name\": \""+context.getString(R.string.al_anfal)+"\"}," +
                "{\"id\": \"9\",\"name\": \""+context.getString(R.string.at_taubah)+"\"}," +
                "{\"id\": \"10\",\"name\": \""+context.getString(R.string.yunus)+"\"}," +
                "{\"id\": \"11\",\"name\": \""+context.getString(R.string.hood)+"\"}," +
                "{\"id\": \"12\",\"name\": \""+context.getString(R.string.yusuf)+"\"}," +
                "{\"id\": \"13\",\"name\": \""+context.getString(R.string.ar_rad)+"\"}," +
                "{\"id\": \"14\",\"name\": \""+context.getString(R.string.ibrahim)+"\"}," +
                "{\"id\": \"15\",\"name\": \""+context.getString(R.string.al_hijr)+"\"}," +
                "{\"id\": \"16\",\"name\": \""+context.getString(R.string.an_nahl)+"\"}," +
                "{\"id\": \"17\",\"name\": \""+context.getString(R.string.al_isra)+"\"}," +
                "{\"id\": \"18\",\"name\": \""+context.getString(R.string.al_kahf)+"\"}," +
                "{\"id\": \"19\",\"name\": \""+context.getString(R.string.maryam)+"\"}," +
                "{\"id\": \"20\",\"name\": \""+context.getString(R.string.ta_ha)+"\"}," +
                "{\"id\": \"21\",\"name\": \""+context.getString(R.string.al_anbiya)+"\"}," +
                "{\"id\": \"22\",\"name\": \""+context.getString(R.string.al_hajj)+"\"}," +
                "{\"id\": \"23\",\"name\": \""+context.getString(R.string.al_muminun)+"\"}," +
                "{\"id\": \"24\",\"name\": \""+context.getString(R.string.an_nur)+"\"}," +
                "{\"id\": \"25\",\"name\": \""+context.getString(R.string.al_furqan)+"\"}," +
                "{\"id\": \"26\",\"name\": \""+context.getString(R.string.ash_shuara)+"\"}," +
                "{\"id\": \"27\",\"name\": \""+context.getString(R.string.an_naml)+"\"}," +
                "{\"id\": \"28\",\"name\": \""+context.getString(R.string.al_qasas)+"\"}," +
                "{\"id\": \"29\",\"name\": \""+context.getString(R.string.al_ankabut)+"\"}," +
                "{\"id\": \"30\",\"name\": \""+context.getString(R.string.ar_room)+"\"}," +
                "{\"id\": \"31\",\"name\": \""+context.getString(R.string.luqman)+"\"}," +
                "{\"id\": \"32\",\"name\": \""+context.getString(R.string.as_sajdah)+"\"}," +
                "{\"id\": \"33\",\"name\": \""+context.getString(R.string.al_ahzab)+"\"}," +
                "{\"id\": \"34\",\"name\": \""+context.getString(R.string.saba)+"\"}," +
                "{\"id\": \"35\",\"name\": \""+context.getString(R.string.fatir)+"\"}," +
                "{\"id\": \"36\",\"name\": \""+context.getString(R.string.ya_sin)+"\"}," +
                "{\"id\": \"37\",\"name\": \""+context.getString(R.string.as_saffat)+"\"}," +
                "{\"id\": \"38\",\"name\": \""+context.getString(R.string.sad)+"\"}," +
                "{\"id\": \"39\",\"name\": \""+context.getString(R.string.az_zumar)+"\"}," +
                "{\"id\": \"40\",\"name\": \""+context.getString(R.string.ghafir)+"\"}," +
                "{\"id\": \"41\",\"name\": \""+context.getString(R.string.fussilat)+"\"}," +
                "{\"id\": \"42\",\"name\": \""+context.getString(R.string.ash_shura)+"\"},{\"id\": \"43\",\"name\": \""+context.getString(R.string.az_zukhruf)+"\"},{\"id\": \"44\",\"name\": \""+context.getString(R.string.ad_dukhan)+"\"},{\"id\": \"45\",\"name\": \""+context.getString(R.string.al_jathiya)+"\"},{\"id\": \"46\",\"name\": \""+context.getString(R.string.al_ahqaf)+"\"},{\"id\": \"47\",\"name\": \""+context.getString(R.string.muhammad)+"\"},{\"id\": \"48\",\"name\": \""+context.getString(R.string.al_fath)+"\"},{\"id\": \"49\",\"name\": \""+context.getString(R.string.al_hujurat)+"\"},{\"id\": \"50\",\"name\": \""+context.getString(R.string.qaf)+"\"},{\"id\": \"51\",\"name\": \""+context.getString(R.string.az_zariyat)+"\"},{\"id\": \"52\",\"name\": \""+context.getString(R.string.at_tur)+"\"},{\"id\": \"53\",\"name\": \""+context.getString(R.string.an_najm)+"\"},{\"id\": \"54\",\"name\": \""+context.getString(R.string.al_qamar)+"\"},{\"id\": \"55\",\"name\": \""+context.getString(R.string.ar_rahman)+"\"},{\"id\": \"56\",\"name\": \""+context.getString(R.string.al_waqiah)+"\"},{\"id\": \"57\",\"name\": \""+context.getString(R.string.al_hadid)+"\"},{\"id\": \"58\",\"name\": \""+context.getString(R.string.al_mujadilah)+"\"},{\"id\": \"59\",\"name\": \""+context.getString(R.string.al_hashr)+"\"},{\"id\": \"60\",\"name\": \""+context.getString(R.string.al_mumtahinah)+"\"},{\"id\": \"61\",\"name\": \""+context.getString(R.string.as_saff)+"\"},{\"id\": \"62\",\"name\": \""+context.getString(R.string.al_jumuah)+"\"},{\"id\": \"63\",\"name\": \""+context.getString(R.string.al_munafiqun)+"\"},{\"id\": \"64\",\"name\": \""+context.getString(R.string.at_taghabun)+"\"},{\"id\": \"65\",\"name\": \""+context.getString(R.string.at_talaq)+"\"},{\"id\": \"66\",\"name\": \""+context.getString(R.string.at_tahrim)+"\"},{\"id\": \"67\",\"name\": \""+context.getString(R.string.al_mulk)+"\"},{\"id\": \"68\",\"name\": \""+context.getString(R.string.al_qalam)+"\"},{\"id\": \"69\",\"name\": \""+context.getString(R.string.al_haqqah)+"\"},{\"id\": \"70\",\"name\": \""+context.getString(R.string.al_maarij)+"\"},{\"id\": \"71\",\"name\": \""+context.getString(R.string.nooh)+"\"},{\"id\": \"72\",\"name\": \""+context.getString(R.string.al_jinn)+"\"},{\"id\": \"73\",\"name\": \""+context.getString(R.string.al_muzzammil)+"\"},{\"id\": \"74\",\"name\": \""+context.getString(R.string.al_muddaththir)+"\"},{\"id\": \"75\",\"name\": \""+context.getString(R.string.al_qiyamah)+"\"},{\"id\": \"76\",\"name\": \""+context.getString(R.string.al_insan)+"\"},{\"id\": \"77\",\"name\": \""+context.getString(R.string.al_mursalat)+"\"},{\"id\": \"78\",\"name\": \""+context.getString(R.string.an_naba)+"\"},{\"id\": \"79\",\"name\": \""+context.getString(R.string.an_naziat)+"\"},{\"id\": \"80\",\"name\": \""+context.getString(R.string.abasa)+"\"},{\"id\": \"81\",\"name\": \""+context.getString(R.string.at_takwir)+"\"},{\"id\": \"82\",\"name\": \""+context.getString(R.string.al_infitar)+"\"},{\"id\": \"83\",\"name\": \""+context.getString(R.string.al_mutaffifin)+"\"},{\"id\": \"84\",\"name\": \""+context.getString(R.string.al_inshiqaq)+"\"},{\"id\": \"85\",\"name\": \""+context.getString(R.string.al_buruj)+"\"},{\"id\": \"86\",\"name\": \""+context.getString(R.string.at_tariq)+"\"},{\"id\": \"87\",\"name\": \""+context.getString(R.string.al_ala)+"\"},{\"id\": \"88\",\"name\": \""+context.getString(R.string.al_ghashiyah)+"\"},{\"id\": \"89\",\"name\": \""+context.getString(R.string.al_fajr)+"\"},{\"id\": \"90\",\"name\": \""+context.getString(R.string.al_balad)+"\"},{\"id\": \"91\",\"name\": \""+context.getString(R.string.ash_shams)+"\"},{\"id\": \"92\",\"name\": \""+context.getString(R.string.al_lail)+"\"},{\"id\": \"93\",\"name\": \""+context.getString(R.string.ad_duha)+"\"},{\"id\": \"94\",\"name\": \""+context.getString(R.string.ash_sharh)+"\"},{\"id\": \"95\",\"name\": \""+context.getString(R.string.at_tin)+"\"},{\"id\": \"96\",\"name\": \""+context.getString(R.string.al_alaq)+"\"},{\"id\": \"97\",\"name\": \""+context.getString(R.string.al_qadr)+"\"},{\"id\": \"98\",\"name\": \""+context.getString(R.string.al_baiyinah)+"\"},{\"id\": \"99\",\"name\": \""+context.getString(R.string.az_zalzalah)+"\"},{\"id\": \"100\",\"name\": \""+context.getString(R.string.al_adiyat)+"\"},{\"id\": \"101\",\"name\": \""+context.getString(R.string.al_qariah)+"\"},{\"id\": \"102\",\"name\": \""+context.getString(R.string.at_takathur)+"\"},{\"id\": \"103\",\"name\": \""+context.getString(R.string.al_asr)+"\"},{\"id\": \"104\",\"name\": \""+context.getString(R.string.al_humazah)+"\"},{\"id\": \"105\",\"name\": \""+context.getString(R.string.al_fil)+"\"},{\"id\": \"106\",\"name\": \""+context.getString(R.string.quraish)+"\"},{\"id\": \"107\",\"name\": \""+context.getString(R.string.al_maun)+"\"},{\"id\": \"108\",\"name\": \""+context.getString(R.string.al_kauthar)+"\"},{\"id\": \"109\",\"name\": \""+context.getString(R.string.al_kafirun)+"\"},{\"id\": \"110\",\"name\": \""+context.getString(R.string.an_nasr)+"\"},{\"id\": \"111\",\"name\": \""+context.getString(R.string.al_masad)+"\"},{\"id\": \"112\",\"name\": \""+context.getString(R.string.al_ikhlas)+"\"},{\"id\": \"113\",\"name\": \""+context.getString(R.string.al_falaq)+"\"},{\"id\": \"114\",\"name\": \""+context.getString(R.string.an_nas)+"\"}" +
                "]}";
        // Returns the stored text, either just built or built on an earlier call.
        return suraJson;
    }

    /**
     * Turns the instance JSON into a new list of Sura objects on every call, so callers get their
     * own objects rather than a shared list.
     */
    private List<Sura> parseJson(){
        try {
            // Same Gson setup as the cache parse, so both lists are read with the same mapping.
            Gson gson = new GsonBuilder().serializeNulls().create();
            // Reads suraJson, which the constructor has already filled, into a SuraList.
            SuraList list = gson.fromJson(suraJson, SuraList.class);
            // The list keeps the JSON order, so element 0 is the sura with id 1.
            return list.getSuras();
        } catch (Exception e) {
            // A parse error is printed and turned into a null result instead of an exception.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each sura to its name in the same order; the list is sized up front to the input size,
     * and an empty input gives an empty list.
     */
    public List<String> toNames(List<Sura> items){
        List<String> result = new ArrayList<>(items.size());
        for (Sura s : items) result.add(s.getName());
        return result;
    }

    /**
     * Builds one NamedItem per loaded sura by pairing the resource-named list with the cached
     * fixed-name list at the same index.
     */
    public ArrayList<NamedItem> toDownloadItems(){
        // load() fills the cache before parsing, so cachedSuras has been built before the loop
        // below reads it.
        List<Sura> items = load();
        // 114 is only the starting capacity, matching the number of suras in the JSON; the final
        // size follows the loaded list.
        ArrayList<NamedItem> toReturn = new ArrayList<>(114);
        for (int i = 0; i < items.size(); i++){
            // The cache is read at the same index, so it must hold at least as many entries as the
            // loaded list, in the same id order.
            Sura cachedSura = cachedSuras.get(i);
            Sura sura = items.get(i);

            NamedItem item = new NamedItem();
            // The subtitle and the name both get the resource-based name.
            item.setSubtitle(sura.getName());
            // The sura id goes into the total-time field as a Long; for example, the sura with id
            // 2 gives a total time of 2.
            item.setTotalTime(Long.valueOf(sura.getId()));
            item.setName(sura.getName());
            // The image-url field carries the fixed name from the cache rather than a URL, so the
            // code that reads this field gets the cached name for the same sura.
            item.setImageUrl(cachedSura.getName());

            toReturn.add(item);
        }
        return toReturn;
    }

    @Override
    public List<Sura> load() {
        // Cheap after the first success, since initCache() returns at once when the cache already
        // has entries.
        initCache();
        // The loader's result is the resource-named list, not the cached one.
        return parseJson();
    }
}
