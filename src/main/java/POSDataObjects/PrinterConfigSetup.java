package POSDataObjects;

/** One printer of the configuration file, as the printer editor shows it. */
public class PrinterConfigSetup {
    public String printerType = "";
    public String printerName = "";
    public String printerPOSName = "";
    public String printerPOSType = "";
    public String printerReceiptTemplate = "";
    public String printerServerReportTemplate = "";
    public String printerResetReportTemplate = "";
    /** 0 when unset. */
    public int printerPrintWidth;
    public int printerPrintLength;
    public int printerAdDelay;
    public boolean printerSummarizeItems;
    public boolean printerSummarizeTaxes;
    /** Five tip percentages; null when unset. */
    public String[] printerTipPercentage = new String[5];
    public boolean changed;
    public boolean remove;
}
