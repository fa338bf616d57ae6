package islamic.apps.full.quran.download.mediaplayer;

/**
 * A running download. Identity is the surah plus the reciter id only; the byte counts and the
 * progress change while the download runs.
 */
public final class TrackInfo {

    private String surah;
    private int reciterId;
    private int downloadId;
    private int position;

    public long downloadedBytes;
    public long totalBytes;

    private int progress;

    public TrackInfo(String surah, int reciterId, int downloadId, int position) {
        this.surah = surah;
        this.reciterId = reciterId;
        this.downloadId = downloadId;
        this.position = position;
    }

    public void setProgress(int progress){
        this.progress = progress;
    }

    public int getProgress(){
        return this.progress;
    }

    public int getPosition() {
        return position;
    }

    public int getReciterId() {
        return reciterId;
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

        if (this.reciterId != other.reciterId) return false;
        if (!surah.equals(other.surah)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by using the same two fields. surah must be non-null.
        return surah.hashCode() * 37 + reciterId;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getDownloadId() {
        return downloadId;
    }
}
