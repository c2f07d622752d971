package brivera.takvim;

/**
 * Fetches a service URL as text; the download itself is Utils.downloadXmlContent's, so a failed
 * request throws.
 */
public class HttpHandler {
    public String makeServiceCall(String url) throws Exception {
        return Utils.downloadXmlContent(url);
    }
}
