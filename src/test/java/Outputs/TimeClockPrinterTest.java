/*
 * Renders clock-in and clock-out tickets from a time clock printer set up as a module line
 * configures it, using the shipped clock.xml template and small custom ones. Each test writes its
 * template into the server home and initializes the printer with a ServerCore whose input only
 * records text in monitor. The tests then check the rendered ticket text.
 */
package Outputs;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;
import AccuShiftDataObjects.Employee;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class TimeClockPrinterTest {
    /**
     * Milliseconds, the unit of both Timestamp and the pay-period argument of clockOutTicket, so
     * 50 * HOUR prints as 50 hrs.
     */
    static final long MINUTE = 60 * 1000L;
    static final long HOUR = 60 * MINUTE;

    /**
     * Collects every text the printer sends to the core's input; the last test expects it to stay
     * empty.
     */
    final Vector<String> monitor = new Vector<String>();
    final Employee employee = new Employee();

    TimeClockPrinterTest() {
        employee.name = "Dana Levi";
        // The tests expect pay level 0 to print payLevel1 and pay level 2 to print payLevel2.
        employee.payLevel1 = "Cashier";
        employee.payLevel2 = "Manager";
    }

    /** The printer as the module line starts it, with the template written into the server home. */
    TimeClockPrinter printer(String templateName, String template) throws Exception {
        // Written before the printer is created, so the name in the Template entry resolves to
        // this content.
        Utility.writeXml(templateName, template);
        Hashtable<String, String> line = new Hashtable<String, String>();
        line.put("Name", "Clock");
        line.put("Printer", "EPSON");
        line.put("Template", templateName);
        TimeClockPrinter printer = new TimeClockPrinter();
        printer.initialize(new ServerCore() {
            public void input(String text) {
                monitor.add(text);
            }
        }, line);
        return printer;
    }

    TimeClockPrinter shipped() throws Exception {
        // Copies the clock.xml kept in the server folder under its own name, so these tests run on
        // the template that ships.
        return printer("clock.xml", Utility.getXml("../../server/clock.xml"));
    }

    @Test
    void clockInAndClockOutTicketsFillTheirBlockAndEmptyTheOther() throws Exception {
        TimeClockPrinter printer = shipped();
        Timestamp clockIn = Timestamp.valueOf("2026-03-05 08:10:00");

        String in = printer.clockInTicket(employee, 2, clockIn);
        assertTrue(in.contains("<Line>Employee Clock In</Line>\n<Line>Employee: Dana Levi</Line>\n"
                + "<Line>Pay level: Manager</Line>\n<Line>Clock in: March-05-2026 08:10 AM</Line>"), in);
        // The clock-in ticket must drop the whole ClockOutBlock, tags included, not just leave it
        // empty.
        assertFalse(in.contains("ClockOutBlock") || in.contains("Clock out"), in);

        String out = printer.clockOutTicket(employee, 2, clockIn, 50 * HOUR);
        assertTrue(out.contains("<Line>Employee Clock Out</Line>\n<Line>Employee: Dana Levi</Line>\n"
                + "<Line>Pay level: Manager</Line>\n<Line>Clock out: "), out);
        // No "/>" may remain, so every self-closing placeholder in the template has been replaced.
        assertFalse(out.contains("ClockInBlock") || out.contains("Clock in") || out.contains("/>"), out);
    }

    @Test
    void payLevelZeroIsTheFirstLevelAndAnUnknownLevelIsLeftEmpty() throws Exception {
        TimeClockPrinter printer = shipped();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        assertTrue(printer.clockInTicket(employee, 0, now).contains("<Line>Pay level: Cashier</Line>"));
        // Level 21 matches no pay level field, so the line prints with nothing after the colon.
        assertTrue(printer.clockOutTicket(employee, 21, now, 0).contains("<Line>Pay level: </Line>"));
    }

    @Test
    void workedTimeReadsInHoursAndMinutesOrInDecimalHours() throws Exception {
        // Clocked in 8 h 20 min before now, which is the worked-today figure both tickets below
        // expect.
        Timestamp clockIn = new Timestamp(System.currentTimeMillis() - (8 * HOUR + 20 * MINUTE));
        String out = shipped().clockOutTicket(employee, 1, clockIn, 50 * HOUR + 15 * MINUTE);
        assertTrue(out.contains("<Line>Worked today: 8 hrs, 20 mins</Line>\n<Line>Pay period: 50 hrs, 15 mins</Line>"), out);

        String decimal = Utility.getXml("../../server/clock.xml").replace(
                "<TimeFormatDecimal>false</TimeFormatDecimal>", "<TimeFormatDecimal>true</TimeFormatDecimal>");
        out = printer("clock-decimal.xml", decimal).clockOutTicket(employee, 1, clockIn, 40 * HOUR);
        // Decimal hours round to two places: 8 h 20 min is 8.333… and prints as 8.33, while 40 h
        // prints as 40.0.
        assertTrue(out.contains("<Line>Worked today: 8.33 hrs</Line>\n<Line>Pay period: 40.0 hrs</Line>"), out);
    }

    @Test
    void theTemplateIsReadFromTheServerHomeWithThePlatformSeparator() throws Exception {
        String ticket = printer("clock-plain.xml", "<Ticket><ClockInBlock><EmployeeName/></ClockInBlock>"
                + "<ClockOutBlock><EmployeeName/></ClockOutBlock></Ticket>")
                .clockInTicket(employee, 1, new Timestamp(System.currentTimeMillis()));
        // Only the clock-in block survives, with EmployeeName replaced by the name; the clock-out
        // block vanishes entirely.
        assertEquals("<Ticket><ClockInBlock>Dana Levi</ClockInBlock></Ticket>", ticket);
        // An empty monitor shows the printer reported nothing to the core while loading this
        // template.
        assertTrue(monitor.isEmpty(), monitor.toString());
    }
}
