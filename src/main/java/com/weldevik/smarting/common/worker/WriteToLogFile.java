/*
 * Writes diagnostic lines to one text file through a static singleton. createInstance builds
 * directory/logFiles/<dd_MM_yy>_logFiles, deletes entries in logFiles older than 31 days, picks an
 * unused file name and opens a UTF-8 writer. A static initialized flag guards every write, so
 * after a failed open or destroyInstance nothing is written. Numeric lines put values into nine
 * space-separated columns, zeros elsewhere, each value divided by 42.
 */
package com.weldevik.smarting.common.worker;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WriteToLogFile {
private PrintWriter writer;
/**
 * Static, so they describe the single shared log file rather than one object.
 */
private static boolean initialized = false, connectionLogged = false;
/**
 * Starting value; createInstance replaces it and openLogFiles appends subfolders to it.
 */
private static String directory = "C:\\Smarting Streamer recordings";

private static WriteToLogFile instance; 


/**
 * Does nothing while a log file is open.
 */
public static void createInstance (String dir) {
        if (!initialized) {
            directory = dir;
            
            instance = new WriteToLogFile();
            instance.openLogFiles();
        }
    }

    /**
     * Closes the file and clears the instance, so instance() returns null and callers skip
     * logging.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.closeLogFile();
            instance = null;
        }
    }

    public static WriteToLogFile instance() {
        return instance;
    }

    WriteToLogFile() {
    }

    /**
     * mkdir results are not checked; an unusable folder shows up as a failed writer open.
     */
    private void openLogFiles()   {      
      File folder = new File(directory);
        if (folder.exists() == false)
            folder.mkdir();
      
        // Old logs are cleaned in logFiles before today's subfolder is added to the path.
        directory += File.separator + "logFiles";
        folder = new File(directory);

        if (folder.exists() == false)
            folder.mkdir();
                
        // obrisi stare log datoteke
        this.deleteOldLogs(directory);

        // mapa za danasnji datum, format dan_mjesec_godina
        String todayDirName = new SimpleDateFormat("dd_MM_yy").format(Calendar.getInstance().getTime()) + "_logFiles";
        directory += File.separator + todayDirName;
        
        folder = new File(directory);

        if (folder.exists() == false)
            folder.mkdir();
        
        // The name comes from the current time, made unique within today's folder.
        String filename = WriteToLogFile.nextLogFileName(directory);
        
        writer = null;
        try {
            writer = new PrintWriter(filename, "UTF-8");
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            // ERROR
        }
        // Without an open file nothing is logged.
        setInitialized(writer != null);                
    }
     
    // Zatvori datoteku u kojoj se ispisuju uzorci
    private void closeLogFile () {   
        if (initialized == true) {
            setInitialized(false);
            connectionLogged = false;
            writer.close();
        }
    }

    // Obrisi datoteke starije od 31 dan
    private void deleteOldLogs(String directory) {
        // Works one level deep: each old entry's direct children are deleted before the entry
        // itself.
        File dir = new File(directory);
        File[] listFiles = dir.listFiles();

        if (listFiles != null) {
            for (File f : listFiles) {
                long lastmod = f.lastModified();
                // The 1000l literal makes the product a long, 2,678,400,000 ms, which would
                // overflow an int.
                long monthAgo = 1000l * 60 * 60 * 24 * 31; // 31 days ago
                if ((System.currentTimeMillis() - lastmod) > monthAgo) {
                    // a day folder is deleted only once its log files are gone
                    File[] logs = f.listFiles();
                    // listFiles returns null for a plain file, so an old file is deleted directly.
                    if (logs != null)
                        for (File log : logs)
                            log.delete();
                    f.delete();
                }
            }
        }
    }

    /**
     * Vraca ime nove log datoteke; ako datoteka tog imena vec postoji,
     * dodaje redni broj na kraj imena
     *
     * @return filename
     */
    private static String nextLogFileName(String dirName) {

        File dir = new File(dirName);

        // uzmi sve txt datoteke u mapi
        File[] listFiles = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File path) {
                // Only files whose names contain ".txt" count as existing logs.
                return path.isFile() && path.getName().contains(".txt");
            }
        });

        long timeOfOldestFile = Long.MAX_VALUE;

        if (listFiles != null) {
            // check for the oldest
            for (File f : listFiles) {
                if (f.lastModified() < timeOfOldestFile) {
                    timeOfOldestFile = f.lastModified();
                }
            }
        }

        // Minute resolution, so two logs opened in the same minute would collide without the
        // numbering below.
        String todayDirName = new SimpleDateFormat("ddMMyy_HHmm").format(Calendar.getInstance().getTime());

        String filename = dirName + "/" + "log_Smarting_"
                + todayDirName + ".txt";

        // povecavaj redni broj dok ime ne bude slobodno
        String origFilename = filename;
        File file = new File(filename);
        int last = 0;
        boolean found = (listFiles != null);

        // Each pass looks for the candidate among the existing files; a hit raises last and tries
        // name_N.txt. Example: if name.txt and name_1.txt exist, name_2.txt is returned.
        while (found) {
            int curr = last;

            for (File f : listFiles) {
                if (f.compareTo(file) == 0) {
                    last++;
                    break;
                }
            }

            if (curr == last) {
                found = false;
            } else {
                filename = origFilename.substring(0, origFilename.length() - 4) + "_" + last + ".txt";
                file = new File(filename);
            }
        }

        return filename;
    }
    
/**
 * Zapiši liniju u log datoteku
 */
public void writeLineToLog (String s) {
    // Silently dropped when no file is open.
    if (initialized) {
        writer.println(s);
    }
}

    private static void setInitialized(boolean initialized) {
        WriteToLogFile.initialized = initialized;
    }    
    /**
     *  Zapiši vrijednosti u liniji za svaki kanal sa razmakom među
     */
    void logSamples(double channel1, double channel2, double channel3, double channel4) {       
        // Channels fill columns 1 to 4; the other five columns are zero.
        if (initialized) {
            writer.println(channel1 / 42d + " " + channel2 / 42d + " "  + channel3 / 42d + " " + channel4 / 42d + " 0 " + " 0 " + " 0 " + " 0 " + " 0 ");
        }
    }
    
    void logCounterSamples(int counterDiff, int counterVal, int currentCounterVal) {
        if (initialized) {
        // The counter values fill columns 5 to 7.
        writer.println(" 0 " + " 0 " + " 0 " + " 0 " + counterDiff / 42d + " " + counterVal / 42d + " " + currentCounterVal / 42d + " 0 " + " 0 ");
        }
    }
    
    void logTiming (int counterVal, long dT) {
        if (initialized) {
            // Counter and time gap fill columns 8 and 9.
            writer.println(" 0 " + " 0 " + " 0 " + " 0 " + " 0 " + " 0 " + " 0 " + counterVal / 42d + " " + dT / 42d);
        }
    }
    
    void logConnectionEstablished(long connectionTime) {
        // Writes only the first call after each open; closeLogFile clears connectionLogged again.
        if(initialized && connectionLogged == false) {
            connectionLogged = true;
            
            writer.println("Uspostavljanje komunikacije " + connectionTime / 42d);
        }
    }


       
}
