package DalneNia;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standins.CibusStandIn;

/** The POS's meal-card calls on a Cibus handler started as ServerCore starts it, against the Cibus stand-in. */
class CibusCardHandlerTest {
    /**
     * New per test, as JUnit makes a new test instance for each test, so budgets and order ids
     * start fresh.
     */
    CibusStandIn cibus = new CibusStandIn();
    CibusCardHandler handler = new CibusCardHandler();

    @BeforeEach
    void start() throws Exception {
        cibus.start(0, true, ".");
        cibus.addRestaurant("R1", "P1", "7", "Acme");
        // Card 1001 belongs to company 7 with a budget of 100.
        cibus.addCard("1001", "7", "100");
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("ResId", "R1");
        parameters.put("PosId", "P1");
        parameters.put("Url", "https://127.0.0.1:" + cibus.getPort() + "/poswebservice/posws.asmx");
        handler.initialize(new ServerCore(), parameters);
    }

    @AfterEach
    void stop() {
        cibus.stop();
    }

    @Test
    void chargeWithinBudgetIsApprovedWithOrderIdAndRemainingBudget() {
        assertEquals("7", handler.companyCode); // from LoadCompanies1255 at initialize
        // Budget 100 less 30.5 leaves 69.50.
        assertEquals("<RESULT>APPROVED</RESULT>\n<TROUTD>100001</TROUTD>\n<MESSAGE>Money Card Balance: 69.50</MESSAGE>",
                handler.processMoneyCard("1001", 30.5, 0));
    }

    @Test
    void voidByOrderIdRestoresTheBudget() {
        String orderId = Utility.getElement("TROUTD", handler.processMoneyCard("1001", 40, 7));
        // The charge of 40 is voided by the order id taken from TROUTD, so the budget is back at
        // 100.00.
        assertEquals("<RESULT>APPROVED</RESULT>\n<MESSAGE>Money Card Balance: 100.00</MESSAGE>",
                handler.processMoneyCardVoid(orderId));
    }

    @Test
    void balanceIsTheApprovedPrice() {
        handler.processMoneyCard("1001", 25, 0);
        // 100 less the charge of 25 gives 75.00.
        assertEquals("<RESULT>APPROVED</RESULT>\n<BALANCE>75.00</BALANCE>\n", handler.processMoneyCardBalance("1001"));
    }

    @Test
    void overBudgetAndUnknownCardGiveTheServiceErrorAndStandInDownTheConnectError() {
        // 100.01 is one cent over the budget of 100.
        assertEquals("<RESULT>Insufficient budget: 100.00 left</RESULT>", handler.processMoneyCard("1001", 100.01, 0));
        assertEquals("<RESULT>Unknown card</RESULT>", handler.processMoneyCardBalance("9999"));
        cibus.stop();
        assertEquals("<RESULT>Could not connect\n\nCheck connection and try again</RESULT>",
                handler.processMoneyCard("1001", 1, 0));
    }
}
