package islamic.apps.full.quran.download.mediaplayer;

/**
 * Identity is the reciter id plus the surah number only. Counts, timing and bookmark can change
 * while the instance is a map key.
 */
public final class TrackInfo {

    private String reciterId;
    private int surahNumber;
    private int verseCount;
    private int pageCount;

    public long startTime;
    public long duration;

    private int bookmark;

    public TrackInfo(String reciterId, int surahNumber, int verseCount, int pageCount) {
        this.reciterId = reciterId;
        this.surahNumber = surahNumber;
        this.verseCount = verseCount;
        this.pageCount = pageCount;
    }

    public void setBookmark(int endAyaNumber){
        this.bookmark = endAyaNumber;
    }

    public int getBookmark(){
        return this.bookmark;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getSurahNumber() {
        return surahNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || TrackInfo.class != o.getClass()) {
            return false;
        }

        TrackInfo other = (TrackInfo) o;

        if (this.surahNumber != other.surahNumber) return false;
        if (!reciterId.equals(other.reciterId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by using the same two fields. reciterId must be non-null.
        return reciterId.hashCode() * 37 + surahNumber;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getVerseCount() {
        return verseCount;
    }
}
