package DataHandlers;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import POSDataObjects.AdInfo;
import java.net.ServerSocket;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import standins.Ad2POSStandIn;

class Ad2POSWebServiceClientTest {

    @Test
    void nextAdComesFromTheStandInUseIsCountedAndADownServiceGivesTheExceptionAd() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Ad2POSStandIn standIn = new Ad2POSStandIn().start(port);
        int first = standIn.addAd("M1", "Coffee & cake");
        int second = standIn.addAd("M1", "Two for one");
        // An ad for another merchant, which M1's requests must never return.
        standIn.addAd("M2", "Not for M1");

        Hashtable<String, String> line = new Hashtable<String, String>();
        line.put("MerchantId", "M1");
        line.put("Url", "http://127.0.0.1:" + port + "/Ad2POSWebServer?wsdl");
        Ad2POSWebServiceClient client = new Ad2POSWebServiceClient();
        client.initialize(new ServerCore(), line);

        AdInfo ad = client.getNextAd("Receipt", "R1");
        assertEquals(first, ad.id);
        assertEquals("Coffee & cake", ad.description);
        // The next request gives the second M1 ad.
        assertEquals(second, client.getNextAd("Receipt", "R1").id);
        client.useAd(ad);
        client.useAd(ad);
        // Both uses count against the first ad only.
        assertEquals(2, standIn.uses("M1", first));
        assertEquals(0, standIn.uses("M1", second));

        standIn.stop();
        ad = client.getNextAd("Receipt", "R1");
        // With the service down, the client returns an ad with id 0 and the description
        // "Exception" instead of failing.
        assertEquals(0, ad.id);
        assertEquals("Exception", ad.description);
    }
}
