package com.mivorio.dev628627.app956934;

import java.util.Locale;

/**
 * The station status of a SHOUTcast v1 server, read from its /7.html page:
 * {@code <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>}.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** One shared instance meaning "no station data"; compared by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The status of a /7.html body, or null when the body is not such a line. */
    public static ShoutcastInfo parse(String body) {
        String lower = body.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) return null;
        String[] fields = body.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
