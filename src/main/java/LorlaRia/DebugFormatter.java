/*
 * Formatter that returns a record's message text exactly as logged.
 */
package LorlaRia;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DebugFormatter extends Formatter {

    public String format(LogRecord record) {
        return record.getMessage();
    }
}
