/*
 * Declares clock-in and clock-out ticket text for an employee and pay level; ServerCore keeps the
 * one registered printer.
 */
package AccuServerBase;

import AccuShiftDataObjects.Employee;
import java.sql.Timestamp;

// Prints the AccuShift time-clock tickets.
public interface ClockTicketPrinter {
    String clockInTicket(Employee employee, int payLevelNumber, Timestamp clockIn);

    String clockOutTicket(Employee employee, int payLevelNumber, Timestamp clockIn, long payPeriodTime);

    String getName();
}
