package com.ixlerel.dev500880.app739913;

import org.jsoup.Jsoup;

import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page that cannot be read or parsed gives TrackMetadata.none().
 */
public class JsoupMetadataTask extends BackgroundTask<String> {

    public JsoupMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            String page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
            // Shoutcast serves the audio instead of the page to clients that are not browsers.
            String body = Jsoup.connect(page).userAgent("Mozilla/5.0").timeout(10000).get().body().text();
            // the song title may itself contain commas
            String[] fields = body.split(",", 7);
            // Fewer than six commas means the body is not a status line.
            if (fields.length < 7) {
                return TrackMetadata.none();
            }
            // The constructor gets status, current, unique, peak and max listeners, bitrate, then
            // title. Any count that is not a whole number throws and ends in none().
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (Exception e) {
            // IOException, HttpStatusException or NumberFormatException: no usable page
            return TrackMetadata.none();
        }
    }
}
