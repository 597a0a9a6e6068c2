/*
 * Writes queued log events to a rotating set of files on a single daemon thread. Callers put
 * LogEvent objects on the shared bounded queue, and run takes them one at a time. For each event
 * it writes the date, the bracketed level and the message, then any stack trace, and flushes. Once
 * the writer's running count passes FILE_SIZE, the next event first calls rollOver, which shifts
 * the numbered backups and reopens apm.log through setFile. The constructor rolls over once, so a
 * fresh apm.log is already open before run starts.
 */
package com.rendarel.apm.bootstrap.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;

public class LoggerThread extends Thread {

    /**
     * Static, so every instance drains the same queue; it holds at most 50 pending events before
     * producers must wait or be refused, depending on the queue method they call.
     */
    protected static final ArrayBlockingQueue<LogEvent> logQueue = new ArrayBlockingQueue<LogEvent>(50);
    public static final int FILE_SIZE = 20 * 1024 * 1024;//log file max size: 20M
    public static final int FILE_COUNT = 3;//log file backup count
    private LogFileWriter fileWriter;

    public LoggerThread() {
        super("APMLoggerThread");
        // As a daemon thread, the logger does not keep the JVM alive at shutdown.
        setDaemon(true);
        rollOver();
    }

    @Override
    public void run() {
        try {
            while (true) {
                LogEvent logEvent = logQueue.take();
                // The size is checked before writing, so an event that pushes the count past
                // 20971520 still lands in the current file, and the next event triggers the roll.
                if (fileWriter.getCount() > FILE_SIZE) {
                    rollOver();
                }
                // Date->Level->Msg
                fileWriter.write(logEvent.getDate() + "[" + logEvent.getLevel().getName() + "]" + logEvent.getMsg());
                fileWriter.write(System.getProperty("line.separator"));
                Throwable e = logEvent.getE();
                if (e != null) {
                    PrintWriter pw = new PrintWriter(fileWriter);
                    e.printStackTrace(pw);
                    // The stack trace is written through the PrintWriter, and its size is added
                    // here as the message length plus the text length of each frame.
                    if (e.getMessage() != null) {
                        fileWriter.addCount(e.getMessage().length());
                    }
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for (StackTraceElement element : stackTrace) {
                        fileWriter.addCount(element.toString().length());
                    }
                }
                fileWriter.flush();
            }
        } catch (Throwable e) {
            // any failure ends the logger thread
            return;
        }
    }

    /**
     * Any exception is swallowed, and the returned flag reflects only the last file operation
     * attempted.
     */
    private boolean rollOver() {
        boolean result = false;
        try {
            // for check if log path exists
            String logFilePath = LogPathUtils.getLogPath() + "logs" + File.separator;
            File fileFolder = new File(logFilePath);
            if (!fileFolder.exists()) {
                result = fileFolder.mkdirs();
            }

            // remove the last log file: apm.3.log
            File maxCountFile = new File(logFilePath + "apm." + FILE_COUNT + ".log");
            if (maxCountFile.exists()) {
                result = maxCountFile.delete();
            }

            // rename log file: apm.2.log->apm.3.log; apm.1.log->apm.2.log
            for (int i = FILE_COUNT - 1; i > 0; i--) {
                File oldFile = new File(logFilePath + "apm." + i + ".log");
                File newFile = new File(logFilePath + "apm." + (i + 1) + ".log");
                result = oldFile.renameTo(newFile);
            }

            // rename apm.log to apm.1.log
            if (fileWriter != null) {
                // The current writer is closed before apm.log is renamed, because apm.log is the
                // file that writer has open.
                fileWriter.close();
            }
            File oldFile = new File(logFilePath + "apm.log");
            if (oldFile.exists()) {
                result = oldFile.renameTo(new File(logFilePath + "apm.1.log"));
            }


            // create new openStream
            setFile(logFilePath + "apm.log");
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Opens the given file for writing and creates the log file writer on it
     *
     * @param filename
     * @throws FileNotFoundException
     */
    private void setFile(String filename) throws FileNotFoundException {
        FileOutputStream ostream = null;
        try {
            // Passing false truncates the file instead of appending to it.
            ostream = new FileOutputStream(filename, false);
        } catch (FileNotFoundException ex) {
            String parentName = new File(filename).getParent();
            if (parentName != null) {
                File parentDir = new File(parentName);
                // The open is retried only when the parent directory was missing and mkdirs
                // managed to create it.
                if (!parentDir.exists() && parentDir.mkdirs()) {
                    ostream = new FileOutputStream(filename, false);
                }
            }
        }
        OutputStreamWriter osw = new OutputStreamWriter(ostream, Charset.forName("UTF-8"));
        fileWriter = new LogFileWriter(osw);
    }

}
