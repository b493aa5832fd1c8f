package com.velvinia.lagukumpulannostalgia;

/**
 * A SHOUTcast v1 status line (/7.html): "current,status,peak,max,unique,bitrate,song".
 */
public class DownloadResult {
    private static final DownloadResult NONE = new DownloadResult();

    public int currentListeners;
    // 0 = the stream is offline
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The no-data result; callers compare with it by reference.
     */
    public static DownloadResult none() {
        return NONE;
    }

    /**
     * @return the result of a status line, or null when the text holds no valid one
     */
    static DownloadResult parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /**
     * @return the song now on air, "" when none
     */
    public String getSongTitle() {
        return songTitle;
    }
}
