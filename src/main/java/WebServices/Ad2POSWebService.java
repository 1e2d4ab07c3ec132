/*
 * Declares an RPC-style SOAP service contract; both operations take a merchant id and date text
 * and return a string.
 */
package WebServices;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface Ad2POSWebService {

    @WebMethod
    String getNextAd(String merchantId, String adType, String reference, String dateText);

    /**
     * Unlike getNextAd, this operation takes the ad as a numeric id.
     */
    @WebMethod
    String useAd(String merchantId, int adId, String dateText);

}
