package DalneNia;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standins.TenbisCardStandIn;

/** The POS's meal-card calls on a Tenbis card handler started as ServerCore starts it, against its stand-in. */
class TenbisCardHandlerTest {
    TenbisCardStandIn tenbis = new TenbisCardStandIn();
    /**
     * Built by start() with the right password; tests needing another password call handler()
     * themselves.
     */
    TenbisCardHandler handler;

    @BeforeEach
    void start() throws Exception {
        tenbis.start(0, true, ".");
        tenbis.addAccount("pos1", "secret", "R1");
        tenbis.addCard("5001", "100");
        handler = handler("secret");
    }

    @AfterEach
    void stop() {
        tenbis.stop();
    }

    /**
     * Each call gives a new handler with its own login, so a wrong password does not affect the
     * shared one.
     */
    TenbisCardHandler handler(String password) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("UserName", "pos1");
        parameters.put("UserPassword", password);
        parameters.put("ResId", "R1");
        parameters.put("Vendor", "V1");
        parameters.put("Url", "https://127.0.0.1:" + tenbis.getPort() + "/api/reshome/v2/reshomeservice.svc/");
        TenbisCardHandler handler = new TenbisCardHandler();
        handler.initialize(new ServerCore(), parameters);
        return handler;
    }

    @Test
    void chargeIsApprovedWithTheRemainingLimit() {
        // The DATA element echoes the service's answer, with the limit 100.00 before the charge;
        // the message shows 100 less 35.5, which is 64.50.
        assertEquals("<RESULT>APPROVED</RESULT>\n<DATA><TransactionId>1</TransactionId><DebitLimitSum>100.00</DebitLimitSum>"
                + "</DATA>\n<MESSAGE>Money Card Balance: 64.50</MESSAGE>", handler.processMoneyCard("5001", 35.5, 0));
    }

    @Test
    void refundGivesTheAmountBack() {
        handler.processMoneyCard("5001", 40, 0);
        assertEquals("<RESULT>APPROVED</RESULT>\n<DATA><TransactionId>2</TransactionId><a:Limit>100.00</a:Limit></DATA>\n",
                handler.processMoneyCardVoid("5001", 40));
    }

    @Test
    void balanceIsTheCardLimit() {
        handler.processMoneyCard("5001", 25, 0);
        // 100 less 25 gives 75.00.
        assertEquals("<RESULT>APPROVED</RESULT>\n<BALANCE>75.00</BALANCE>\n", handler.processMoneyCardBalance("5001"));
    }

    @Test
    void overLimitAndUnknownCardGiveTheServiceError() {
        // 100.01 exceeds the limit of 100 by one cent.
        assertEquals("<RESULT>Amount exceeds the card limit of 100.00</RESULT>\n", handler.processMoneyCard("5001", 100.01, 0));
        assertEquals("<RESULT>Card not found</RESULT>\n", handler.processMoneyCardBalance("9999"));
    }

    @Test
    void expiredTokenGivesTheLoginExpiredErrorAndTheNextCallLogsInAgain() {
        // This first call logs in and holds a token.
        handler.processMoneyCardBalance("5001");
        // A lifetime of zero makes the held token expired on the next call.
        tenbis.setTokenLifeMillis(0);
        assertEquals("<RESULT>Login token has expired, Please try again.</RESULT>\n", handler.processMoneyCard("5001", 10, 0));
        tenbis.setTokenLifeMillis(60000);
        // After the lifetime is restored, the next call logs in again and succeeds without a new
        // handler.
        assertTrue(handler.processMoneyCard("5001", 10, 0).startsWith("<RESULT>APPROVED</RESULT>"));
    }

    @Test
    void wrongPasswordGivesTheLoginErrorAndStandInDownTheConnectError() {
        // A login with the wrong password fails on the first call.
        assertEquals("<RESULT>Invalid user name or password</RESULT>\n", handler("wrong").processMoneyCardBalance("5001"));
        TenbisCardHandler loggedIn = handler("secret");
        assertTrue(loggedIn.processMoneyCardBalance("5001").startsWith("<RESULT>APPROVED</RESULT>"));
        tenbis.stop();
        String connectError = "<RESULT>Could not connect\n\nCheck connection and try again</RESULT>\n";
        assertEquals(connectError, handler.processMoneyCard("5001", 10, 0));
        assertEquals(connectError, loggedIn.processMoneyCard("5001", 10, 0));
    }
}
