/*
 * Keeps a capped history of integrator status messages in integratorStatusLog.xml in the working
 * directory. Each log call starts a LogThread, which waits for a class-wide flag, reads the file,
 * drops the oldest IntegratorMessage elements over the limit, appends the new entry, rewrites the
 * whole file and then clears the flag. The flag is static, so every instance in the process shares
 * it and file rewrites never overlap.
 */
package VallaNor;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.IntegratorLogMessage;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntegratorStatusLogger  {
    private ServerCore core;
    /**
     * Stays 100 when the one-argument constructor is used.
     */
    private int actionLogLimit = 100;
    private static final AtomicBoolean updatingLogfile = new AtomicBoolean();

    public IntegratorStatusLogger(ServerCore core, int logLimit) {
        this.core = core;
        actionLogLimit = logLimit;
    }

    public IntegratorStatusLogger(ServerCore core) {
        this.core = core;
    }

    public void setActionLogLimit(int actionLogLimit) {
        this.actionLogLimit = actionLogLimit;
    }

    /**
     *
     * @param message
     */
    public void log(String action, String status, String message) {
        // The status code is stored as an empty string. The call returns at once, so entries land
        // in the order threads win the flag, not the order of calls.
        LogThread thisLogThread = new LogThread(action, status, "", message);
        thisLogThread.start();
    }

    /**
     *
     * @param message
     */
    public void log(String action, String status, String statusCode, String message) {
        LogThread thisLogThread = new LogThread(action, status, statusCode, message);
        thisLogThread.start();
    }

    private class LogThread extends Thread {
        String action;
        String status;
        String message;
        String statusCode;

        public LogThread(String action, String status, String statusCode, String message) {
            this.action = action;
            this.status = status;
            this.statusCode = statusCode;
            this.message = message;
        }

        public void run() {
            // compareAndSet lets one thread at a time through; the others retry every 100 ms, and
            // an interrupt is printed while the wait goes on.
            while(!updatingLogfile.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            try{

                Timestamp now = new Timestamp(System.currentTimeMillis());
                String date = now.toString();
                String pathSeparator = System.getProperty("file.separator");
                String userDir = System.getProperty("user.dir");
                String fileName = userDir + pathSeparator + "integratorStatusLog.xml";

                String xml = Utility.getXml(fileName);
                // A missing or empty file gives an empty list, so the first entry starts a new
                // file.
                if(xml == null || xml.isEmpty()) {
                    xml = "";
                }

                Vector xmlList = Utility.getElementList("IntegratorMessage", xml);
                if(!xmlList.isEmpty()) {
                    // remove the top element as needed to stay under the list maximun element count
                    while(xmlList.size() > actionLogLimit) {
                        xmlList.remove(0);
                    }
                }

                IntegratorLogMessage logMessage = new IntegratorLogMessage(date, action, status, statusCode, message);
                xmlList.add(logMessage.toXml());

                int len = xmlList.size();
                StringBuilder updatedXml = new StringBuilder();
                for(int i = 0; i < len; i++) {
                    String xmlMsg = (String)xmlList.get(i);
                    // Each stored fragment is parsed and serialized again, so every entry is
                    // written in the current toXml form.
                    logMessage = new IntegratorLogMessage(xmlMsg);

                    updatedXml.append(logMessage.toXml());
                }

                try {
                    Utility.writeXml(fileName, updatedXml.toString());
                } catch (IOException ex) {
                    core.raiseException(ex);
                }

            } catch(Exception ex) {
                // Failures are printed rather than rethrown, and the flag is still cleared below,
                // so a failed write does not block later threads.
                ex.printStackTrace();
            }
            updatingLogfile.set(false);
        }
    }
}
