package POSDataObjects;

/** A VAT code and its rate. Two records are equal when their codes are. */
public class ValueAddedTax {
    public String code = "";
    public String description = "";
    /** A percentage, e.g. 17. */
    public double rate;

    /** The first, fifth and sixth arguments are accepted as callers pass them; nothing reads them. */
    public ValueAddedTax(int unused1, String code, String description, double rate, double unused2, boolean unused3) {
        this.code = code;
        this.description = description;
        this.rate = rate;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash both use only code, so a set keeps one record per code even when the
        // rates differ.
        return other instanceof ValueAddedTax && String.valueOf(code).equals(String.valueOf(((ValueAddedTax) other).code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }
}
