// Stand-in for the Ad2POS advertising SOAP service that DataHandlers.Ad2POSWebServiceClient calls
// (WebServices.Ad2POSWebService, service {http://WebServices/}Ad2POSWebServiceImplService). It runs on the real JAX-WS
// runtime, keeps ads per merchant, hands out each merchant's ads in turn on getNextAd and counts each useAd.
package standins;

import WebServices.Ad2POSWebService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "WebServices.Ad2POSWebService", targetNamespace = "http://WebServices/",
        serviceName = "Ad2POSWebServiceImplService")
public class Ad2POSStandIn implements Ad2POSWebService {
    static class Ad {
        int id;
        String description;
        int uses;
    }

    private final Hashtable<String, Vector<Ad>> ads = new Hashtable<String, Vector<Ad>>();
    private final Hashtable<String, Integer> next = new Hashtable<String, Integer>();
    private int lastId = 0;
    private Endpoint endpoint;

    /** Publishes the service at http://127.0.0.1:port/Ad2POSWebServer (its WSDL at ...?wsdl). */
    public Ad2POSStandIn start(int port) {
        endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/Ad2POSWebServer", this);
        return this;
    }

    public void stop() {
        endpoint.stop();
    }

    /** Adds an ad for the merchant and returns its id. */
    public synchronized int addAd(String merchantId, String description) {
        Ad ad = new Ad();
        ad.id = ++lastId;
        ad.description = description;
        ads.computeIfAbsent(merchantId, m -> new Vector<Ad>()).add(ad);
        return ad.id;
    }

    /** How often the merchant's ad was reported used; -1 when the merchant has no such ad. */
    public synchronized int uses(String merchantId, int adId) {
        Ad ad = find(merchantId, adId);
        return ad == null ? -1 : ad.uses;
    }

    // The client sends its MerchantId, then the ad type, the reference and its own date text.
    public synchronized String getNextAd(String merchantId, String adType, String reference, String dateText) {
        System.out.println("getNextAd(" + merchantId + ", " + adType + ", " + reference + ", " + dateText + ")");
        Vector<Ad> merchantAds = ads.get(merchantId);
        if (merchantAds == null || merchantAds.isEmpty()) {
            return "";
        }
        int index = next.getOrDefault(merchantId, 0) % merchantAds.size();
        next.put(merchantId, index + 1);
        Ad ad = merchantAds.get(index);
        return "<AdId>" + ad.id + "</AdId><Description>"
                + ad.description.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Description>";
    }

    public synchronized String useAd(String merchantId, int adId, String dateText) {
        System.out.println("useAd(" + merchantId + ", " + adId + ", " + dateText + ")");
        Ad ad = find(merchantId, adId);
        if (ad == null) {
            return "Unknown ad";
        }
        ad.uses++;
        return "<AdId>" + ad.id + "</AdId><Uses>" + ad.uses + "</Uses>";
    }

    private Ad find(String merchantId, int adId) {
        for (Ad ad : ads.getOrDefault(merchantId, new Vector<Ad>())) {
            if (ad.id == adId) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Usage: Ad2POSStandIn port. Reads "add MERCHANT DESCRIPTION", "list" and "quit" from standard input; at the end
     * of the input it goes on serving until stopped.
     */
    public static void main(String[] args) throws Exception {
        Ad2POSStandIn standIn = new Ad2POSStandIn().start(Integer.parseInt(args[0]));
        System.out.println("Ad2POS stand-in at http://127.0.0.1:" + args[0] + "/Ad2POSWebServer?wsdl");
        System.out.println("Commands: add MERCHANT DESCRIPTION | list | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("quit")) {
                standIn.stop();
                return;
            } else if (words[0].equals("add") && words.length == 3) {
                System.out.println("ad " + standIn.addAd(words[1], words[2]) + " added for " + words[1]);
            } else if (words[0].equals("list")) {
                synchronized (standIn) {
                    standIn.ads.forEach((merchant, list) -> list.forEach(ad -> System.out.println(
                            merchant + "  ad " + ad.id + "  used " + ad.uses + "  " + ad.description)));
                }
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: add MERCHANT DESCRIPTION | list | quit");
            }
        }
    }
}
