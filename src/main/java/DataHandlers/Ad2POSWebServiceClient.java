/*
 * Connects the point-of-sale server to a remote ad web service through JAX-WS. initialize reads
 * the MerchantId, Test and Url parameters, picks the WSDL address and registers this client with
 * the core. getNextAd and useAd then rely on the url, qname and merchantId that initialize set.
 * Each call builds a fresh service proxy, stamps the request with the current local time, and
 * reports any failure to the core instead of throwing.
 */
package DataHandlers;

import AccuServerBase.Ad2POSClientBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;

import POSDataObjects.AdInfo;

import WebServices.Ad2POSWebService;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class Ad2POSWebServiceClient implements ServerObject, Ad2POSClientBase {
    /**
     * url and qname stay null unless initialize received a non-empty MerchantId.
     */
    URL           url                      = null;
    QName         qname                    = null;
    ServerCore    core                     = null;

    String        merchantId               = "";
    boolean       test                     = false;

//*********************************************************************************************
    public void initialize(ServerCore core, Hashtable parameters) {
        try {
            this.core = core;
              String thisMerchant = (String)parameters.get ("MerchantId");
              String testText     = (String)parameters.get ("Test");
              String urlText      = (String)parameters.get ("Url");
              // Only a case-insensitive "True" turns on test mode; a missing or different value
              // leaves the flag false.
              if (testText != null && testText.equalsIgnoreCase ("True"))
                test = true;

              // Without a merchant id the endpoint is left unset and the client is not registered
              // with the core.
              if (thisMerchant != null && !thisMerchant.isEmpty ()) {
                merchantId = thisMerchant;
                  // The Test flag picks the endpoint: test mode uses port 9877, otherwise port
                  // 9876. A Url parameter (the service's WSDL address) overrides both.
                  if (test)
                    url =
                            new URL("http://webservice.adservice.example:9877/Ad2POSWebServer?wsdl");
                  else
                    url =
                      new URL("http://webservice.adservice.example:9876/Ad2POSWebServer?wsdl");
                  if (urlText != null && !urlText.isEmpty ())
                    url = new URL(urlText);
                // The namespace and local name must match the service element in the WSDL, or the
                // proxy cannot be created.
                qname = new QName("http://WebServices/", "Ad2POSWebServiceImplService");
                core.setAd2POSClient (this);
              }

        } catch (MalformedURLException ex) {
            core.raiseException(ex);
          }
      }
//*********************************************************************************************
    public AdInfo getNextAd (String adType, String reference) {
      AdInfo       adInfo     = null;
          try {
              // A new Service and port proxy are created for every request; nothing is cached
              // between calls.
              Service service = Service.create(url, qname);
              Ad2POSWebService eif = service.getPort(Ad2POSWebService.class);

              Date date = new Date();
              // The request carries the client's current local time in this pattern, formatted
              // just before the call.
              SimpleDateFormat formatter = new SimpleDateFormat("yyyyy/MM/dd hh:mm:ss");

              System.out.println (" getting ad ");
              String reply = eif.getNextAd (merchantId, adType, reference,
                                            formatter.format(date));
              System.out.println (" reply for ad " + reply);
              adInfo = new AdInfo(reply);

          } catch (Exception e) {
              // On any failure the caller still gets a non-null AdInfo, marked by the description
              // "Exception", and the error goes to the core.
              adInfo = new AdInfo();
              adInfo.description = "Exception";
              core.raiseException(e);
          }
      return adInfo;
    }
//*********************************************************************************************
    public void useAd  (AdInfo adInfo) {
          try {
              Service service = Service.create(url, qname);
              Ad2POSWebService eif = service.getPort(Ad2POSWebService.class);
              Date date = new Date();
              SimpleDateFormat formatter = new SimpleDateFormat("yyyyy/MM/dd hh:mm:ss");
              // Only ads with a positive id are reported as used; for any other id no remote call
              // is made.
              if (adInfo.id > 0)
                eif.useAd (merchantId, adInfo.id , formatter.format(date));
          } catch (Exception e) {
              core.raiseException(e);
          }
      return;
    }
//*********************************************************************************************
    public int getType() {
       return 0;
    }

//*********************************************************************************************
// output ignored
    public void output(String output) {
    }

}
