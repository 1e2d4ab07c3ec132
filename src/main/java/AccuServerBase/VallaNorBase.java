/*
 * Declares the calls an accounting link answers: its type, imports of inventory and customers,
 * export of a till's sales, live updates, and host requests and responses.
 */
package AccuServerBase;

// An accounting integrator registered with the core.
public interface VallaNorBase {
    int getType();

    boolean importInventory();

    boolean importCustomers();

    boolean exportSales(int sequence, String till, boolean isResend);

    void exportLiveAccountingUpdate();

    void processHostAccountingRequest(String action, String data);

    void processHostAccountingResponse(String action, String data);
}
