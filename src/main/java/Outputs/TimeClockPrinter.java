/*
 * Builds clock-in and clock-out ticket text for employees from an XML template file in the working
 * directory. initialize reads the printer, page and template settings and then registers this
 * object as the core's clock ticket printer. Each ticket call reloads the template and fills one
 * block's data tags with the employee name, pay level and formatted times. It then blanks the
 * other block, so the returned text holds only one of the two sections. getPayLevel maps a pay
 * level number to the employee's label for both tickets.
 */
package Outputs;

import AccuServerBase.ClockTicketPrinter;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import AccuShiftDataObjects.Employee;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class TimeClockPrinter implements ServerObject, ClockTicketPrinter {
    ServerCore    core             = null;
    String        templateName     = "";
    public String name             = "";
    public String printerName      = "";
    float         pageWidth        = 8.5f;
    float         pageLength       = 11.0f;
    String        posType          = "";
//*********************************************************************************************
    public int getType() {
       return 21;
    }

    /**
     * Text sent to this output is passed straight back into the core as input.
     */
    public void output(String output) {
        core.input(output);
    }

    public String getName() {
      return name;
    }

    public String getPOSType() {
    	return posType;
    }
 
    public void initialize(ServerCore core, Hashtable parameters) {
      this.core = core;
        // Printer and Name are stored as given and may be null; getName returns Name.
        printerName    = (String) parameters.get("Printer");
        name           = (String) parameters.get("Name");
        String pageWidthText = (String) parameters.get("PageWidth");
        // Missing values become empty strings, so parseFloat throws NumberFormatException instead
        // of NullPointerException, and the catch blocks below apply the 8.5 by 11 defaults.
        if (pageWidthText == null)
        	pageWidthText = "";
        String pageLengthText = (String) parameters.get("PageLength");
        if (pageLengthText == null)
        	pageLengthText = "";
        try {
        	pageWidth = Float.parseFloat(pageWidthText);
        	
        }catch (NumberFormatException numberFormatException) {
        	pageWidth = 8.5f;
        }  
        try {
        	pageLength = Float.parseFloat(pageLengthText);
        	
        }catch (NumberFormatException numberFormatException) {
        	pageLength = 11f;
        }  
        // A negative length becomes 1200: for example, PageLength "-1" gives 1200, while "abc"
        // gives 11.
        if (pageLength < 0)
        	pageLength = 1200;
        
        // POSType defaults to "PC" when it is absent or empty.
        posType        = (String) parameters.get("POSType");
        if (posType == null || posType.isEmpty())
        	posType = "PC";
        templateName   = (String) parameters.get("Template");

      // Registration comes last, after every field has been set.
      core.setClockTicketPrinter(this);
    }

   //*********************************************************************************************
	public String clockInTicket(Employee employee, int payLevelNumber, Timestamp clockIn) {
        // The template path is the working directory joined with the platform's separator.
        String template = Utility.getXml ( System.getProperty("user.dir") + File.separator + templateName); 
        // A template shorter than ten characters counts as not found; the error is raised and also
        // sent to the core as input, and building continues.
        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("ClockInOut template " + templateName + " not found"));
            core.input ("ClockInOut template " + templateName + " not found");
        }
        // The template can set its own date pattern; without a DateTimeFormat element the default
        // prints the full month name, two-digit day, four-digit year and 12-hour time with an
        // AM/PM marker.
        String dateTimeFormat = Utility.getElement("DateTimeFormat", template);
        if (dateTimeFormat == null || dateTimeFormat.length() == 0)
        	dateTimeFormat = "MMMM-dd-yyyy hh:mm a";
        SimpleDateFormat dateFormat =     new SimpleDateFormat(dateTimeFormat);        
        String   title        = core.getLiteral("Employee Clock In");  
        String   employeeName = employee.name;
        String   payLevel     = getPayLevel (employee, payLevelNumber);
        String   clockInTime  = dateFormat.format(clockIn);
   
        String clockInBlock = Utility.getXmlBlock("ClockInBlock", template);
        clockInBlock = Utility.replaceXmlDataTag(clockInBlock, "Title",        title);
        clockInBlock = Utility.replaceXmlDataTag(clockInBlock, "EmployeeName", employeeName);
        clockInBlock = Utility.replaceXmlDataTag(clockInBlock, "PayLevel",     payLevel);
        clockInBlock = Utility.replaceXmlDataTag(clockInBlock, "ClockInTime",  clockInTime);
        // Filling ClockInBlock and emptying ClockOutBlock leaves only the clock-in section in the
        // returned ticket.
        template       = Utility.replaceXmlBlock(template, "ClockInBlock", clockInBlock);
        template       = Utility.replaceXmlBlock(template, "ClockOutBlock", "");
        return template;		
	}
    //*********************************************************************************************
	private String getPayLevel(Employee employee, int payLevelNumber) {
		String payLevel = "";
        // Numbers 0 and 1 both give payLevel1, and any number outside 0 to 20 leaves the result
        // empty.
        switch (payLevelNumber) {
        case 0:
            payLevel         = employee.payLevel1;
            break;
        case 1:
            payLevel         = employee.payLevel1;
            break;
        case 2:
        	payLevel         = employee.payLevel2;
            break;
        case 3:
        	payLevel         = employee.payLevel3;
            break;
        case 4:
        	payLevel         = employee.payLevel4;
            break;
        case 5:
        	payLevel         = employee.payLevel5;
            break;
        case 6:
        	payLevel         = employee.payLevel6;
            break;
        case 7:
        	payLevel         = employee.payLevel7;
            break;
        case 8:
        	payLevel         = employee.payLevel8;
            break;
        case 9:
        	payLevel         = employee.payLevel9;
            break;
        case 10:
        	payLevel         = employee.payLevel10;
            break;
        case 11:
        	payLevel         = employee.payLevel11;
            break;
        case 12:
        	payLevel         = employee.payLevel12;
            break;
        case 13:
        	payLevel         = employee.payLevel13;
            break;
        case 14:
        	payLevel         = employee.payLevel14;
            break;
        case 15:
        	payLevel         = employee.payLevel15;
            break;
        case 16:
        	payLevel         = employee.payLevel16;
            break;
        case 17:
        	payLevel         = employee.payLevel17;
            break;
        case 18:
        	payLevel         = employee.payLevel18;
            break;
        case 19:
        	payLevel         = employee.payLevel19;
            break;
        case 20:
        	payLevel         = employee.payLevel20;
            break;
        }
        return payLevel;
	}
     //*********************************************************************************************	

	public String clockOutTicket(Employee employee, int payLevelNumber, Timestamp clockIn, long payPeriodTime) {
        // The template is reread from disk for every ticket, so edits to the file take effect on
        // the next clock-out.
        String template = Utility.getXml ( System.getProperty("user.dir") + File.separator + templateName); 
        if (template == null || template.length() < 10) {
            core.raiseException(new RuntimeException("ClockInOut template " + templateName + " not found"));
        }
        String dateTimeFormat = Utility.getElement("DateTimeFormat", template);
        if (dateTimeFormat == null || dateTimeFormat.length() == 0)
        	dateTimeFormat = "MMMM-dd-yyyy hh:mm a";
        SimpleDateFormat dateFormat =     new SimpleDateFormat(dateTimeFormat); 
      
         // TimeFormatDecimal chooses between decimal hours and an hours-and-minutes form for both
         // totals below.
         boolean timeFormatDecimal = Utility.getBooleanElement("TimeFormatDecimal", template);
        
        String   title        = core.getLiteral("Employee Clock Out");  
        String   employeeName = employee.name;
        String   payLevel     = getPayLevel (employee, payLevelNumber);
        // The clock-out time is taken as now rather than passed in, and it also ends the span used
        // for today's worked time.
        Timestamp clockOut    = new Timestamp(System.currentTimeMillis());
        String   clockOutTime = dateFormat.format(clockOut);
       
             	  
  		String todaysTime  = "";
		// timeDiff is in milliseconds, and integer division drops the seconds: 7 h 20 min 59 s
		// gives 7 hours and 20 minutes.
		long timeDiff       = clockOut.getTime() - clockIn.getTime();
		int timeHours       = (int) ((timeDiff / (1000 * 60 * 60)) % 24);
		int timeMins        = (int) ((timeDiff / (1000 * 60)) % 60);
		// In decimal form, minutes become hundredths of an hour rounded to two places: 20 minutes
		// is 20/60 = 0.333, rounded to 0.33 and printed as "7.33 hrs", while zero minutes prints
		// "7.0 hrs".
		if (timeFormatDecimal) {			
			if (timeMins == 0)
				todaysTime  = String.format ("%d.0 hrs",  timeHours);
			else {
				double hours = timeHours + (Math.round((((double)timeMins) / 60.0) * 100.0) / 100.0); 	
				todaysTime  = String.format ("%.2f hrs",  hours);
			}			
		} else
			todaysTime  = String.format ("%d hrs, %d mins",  timeHours, timeMins);		
			
  		String periodTime  = "";
		
		// pay period totals can exceed a day, so hours are not wrapped at 24
		timeHours       = (int) (payPeriodTime / (1000 * 60 * 60));
		// payPeriodTime is also in milliseconds: for example, 9,000,000 ms gives 2 hours and 30
		// minutes, printed as "2.50 hrs" or "2 hrs, 30 mins".
		timeMins        = (int) ((payPeriodTime / (1000 * 60)) % 60);
	
		if (timeFormatDecimal) {			
			if (timeMins == 0)
				periodTime  = String.format ("%d.0 hrs",  timeHours);
			else {
				double hours = timeHours + (Math.round((((double)timeMins) / 60.0) * 100.0) / 100.0); 	
				periodTime  = String.format ("%.2f hrs",  hours);
			}			
		} else
			periodTime  = String.format ("%d hrs, %d mins",  timeHours, timeMins);			

		
		// Uses the same fill-and-blank sequence as the clock-in ticket, with the two worked-time
		// totals added and the roles of the blocks reversed.
		String   clockOutBlock            = Utility.getXmlBlock("ClockOutBlock", template);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "Title",        title);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "EmployeeName", employeeName);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "PayLevel",     payLevel);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "ClockOutTime", clockOutTime);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "TimeWorkedToday", todaysTime);
		clockOutBlock = Utility.replaceXmlDataTag(clockOutBlock, "TimePayPeriod", periodTime);
		
		template                          = Utility.replaceXmlBlock(template, "ClockOutBlock", clockOutBlock);
		template                          = Utility.replaceXmlBlock(template, "ClockInBlock",  "");
		return template;	
	}

}
