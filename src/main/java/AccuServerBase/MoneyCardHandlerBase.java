package AccuServerBase;

// A meal/money card handler the POS charges, voids and queries through the core.
public interface MoneyCardHandlerBase {
    String processMoneyCard(String cardNumber, double amount, int companyCode);

    /**
     * Two void forms: by a reference, or by card number and amount.
     */
    String processMoneyCardVoid(String reference);

    String processMoneyCardVoid(String cardNumber, double amount);

    String processMoneyCardBalance(String cardNumber);

    void output(String output);
}
