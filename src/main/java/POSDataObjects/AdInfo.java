package POSDataObjects;

/** An ad from the Ad2POS service. */
public class AdInfo {
    /** The service's ad id; 0 or less when there is no ad. */
    public int id;
    public String description = "";

    public AdInfo() {
    }

    /** Reads the reply of Ad2POSWebService.getNextAd: {@code <AdId>…</AdId><Description>…</Description>}. */
    public AdInfo(String reply) {
        // A null reply leaves id 0 and an empty description, the no-ad state.
        if (reply == null) return;
        id = Xml.integer("AdId", reply);
        description = Xml.text("Description", reply);
    }
}
