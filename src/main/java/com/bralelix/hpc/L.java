package com.bralelix.hpc;

import android.os.Environment;
import android.util.Log;

import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.common.Profile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/***
 * Classe centralisée de gestion des logs
 *
 */
@SuppressWarnings("unused")
public class L {
    /**
     * Set once by the static block below; every logging method assumes it is non-null.
     */
    private static Logger logger;
    static{
        // Runs on first use of L, so the log file is created the first time any class logs. The
        // returned path is ignored.
        createLogger();
    }



    public static void i(String message, Throwable e) {
        // Info and warning records exist only in dev builds; nothing is kept otherwise.
        if (Profile.isDev()) {
            Exception t = new Exception();
            // Frame 0 is this method, so frame 1 is whoever called L. A helper that wraps L would
            // be reported instead of the real caller.
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.INFO, s.getClassName(), s.getMethodName(), message, e);
        }
    }

    public static void i(String message) {
        if (Profile.isDev()) {
            Exception t = new Exception();
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.INFO, s.getClassName(), s.getMethodName(), message);
        }
    }

    public static void i() {
        if (Profile.isDev()) {
            Exception t = new Exception();
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.INFO, s.getClassName(), s.getMethodName(), "");
        }
    }

    public static void w(String message, Throwable e) {
        if (Profile.isDev()) {
            Exception t = new Exception();
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.WARNING, s.getClassName(), s.getMethodName(), message, e);
        }
    }

    public static void w(String message) {
        if (Profile.isDev()) {
            Exception t = new Exception();
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.WARNING, s.getClassName(), s.getMethodName(), message);
        }
    }

    public static void w() {
        if (Profile.isDev()) {
            Exception t = new Exception();
            StackTraceElement s = t.getStackTrace()[1];
            logger.logp(Level.WARNING, s.getClassName(), s.getMethodName(), "");
        }
    }

    public static void e(String message, Throwable e) {
        // Errors are always reported to Flurry, dev or not. The stack trace is taken before the
        // dev check because the Flurry key needs the caller's name.
        Exception t = new Exception();
        StackTraceElement s = t.getStackTrace()[1];
        if (Profile.isDev()){
            logger.logp(Level.SEVERE, s.getClassName(), s.getMethodName(), message, e);
        }

        // Flurry key is "Class:method", for example "com.bralelix.hpc.MainActivity:onCreate".
        Flurry.onError(s.getClassName()+":"+s.getMethodName(),message,e);
    }

    public static void e(String message) {
        Exception t = new Exception();
        StackTraceElement s = t.getStackTrace()[1];
        if (Profile.isDev()) {
            logger.logp(Level.SEVERE, s.getClassName(), s.getMethodName(), message);
        }
        // With no caught throwable, the locally built exception is sent so Flurry still gets a
        // trace of the call site.
        Flurry.onError(s.getClassName()+":"+s.getMethodName(),message,t);

    }

    public static void e() {
        Exception t = new Exception();
        StackTraceElement s = t.getStackTrace()[1];
        if (Profile.isDev()) {
            logger.logp(Level.SEVERE, s.getClassName(), s.getMethodName(), "");
        }
        Flurry.onError(s.getClassName()+":"+s.getMethodName(),"",t);
    }


    // Logger.
    private static String dirName;

    /**
     * Checks if the HexoPlus directory exists on the given SDCard and creates one
     * if false.
     * @return Returns true if the directory already existed or was successfully
     * creates, else false.
     */
    private static boolean directoryExists () {
        // Also sets the static dirName field. mkdir creates only the last level, so the storage
        // root must already exist.
        dirName = Environment.getExternalStorageDirectory() + File.separator + "HexoPlus";
        File dir = new File(dirName);
        return (!dir.exists()) ? dir.mkdir() : true;
    }

    /**
     * Returns the name of the log file in the HexoPlus directory based on
     * the date of the creation of the file.
     * @return Returns the name of the log file.
     */
    private static String fileName () {
        // Second resolution, giving "<yyyy-MM-dd-HH-mm-ss>_android.log". Two files created in the
        // same second get the same name. The "android.log" suffix is what retrieveLastLogs looks
        // for.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.FRANCE);
        Calendar calendar = new GregorianCalendar();
        return Environment.getExternalStorageDirectory()
                + File.separator + "HexoPlus"
                + File.separator + formatter.format(calendar.getTime())
                + "_android.log";
    }

    /**
     * Creates a new logger "HexoPlusController" that writes into a new timestamped log file
     * in the HexoPlus directory.
     * @return Returns the name of the log file, or an empty string if the file handler could not be created.
     */
    @SuppressWarnings("deprecation")
    private static String createLogger () {
        // getLogger returns the same instance for this name, so calling this again would add a
        // second handler and write every record twice.
        logger = Logger.getLogger("HexoPlusController");
        // This local holds the full log file path and hides the static dirName field.
        String dirName = fileName();
        try {
            if (directoryExists()) {
                // The handler is added only when the directory exists or was just created.
                // Otherwise the logger has no file handler.
                FileHandler fh = new FileHandler(dirName);
                fh.setFormatter(new Formatter() {
                    @Override
                    public String format (LogRecord record) {
                        // A new instance per record means none is shared between threads;
                        // SimpleDateFormat is not thread-safe.
                        SimpleDateFormat logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE);
                        Calendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(record.getMillis());
                        // First letter of the level: INFO gives "I", WARNING "W", SEVERE "S".
                        String levelT = String.valueOf(record.getLevel().toString().charAt(0)).toUpperCase(Locale.ENGLISH);
                        String timeT = logTime.format(cal.getTime());
                        // Keeps the text after the last dot: "com.bralelix.hpc.MainActivity" becomes
                        // "MainActivity". With no dot, lastIndexOf is -1 and the whole name is
                        // kept.
                        String classNameT = record.getSourceClassName().substring(record.getSourceClassName().lastIndexOf(".") + 1, record.getSourceClassName().length());
                        String functionT = record.getSourceMethodName();
                        String messageT = record.getMessage();
                        // Example line: "I;<time>;MainActivity.onCreate;message".
                        String fullMessage = levelT + ";" + timeT + ";" + classNameT + "." + functionT + ";" + messageT;
                        String exceptionT = "";
                        String insets = "                             ";
                        if (record.getThrown() != null) {
                            // Only the frames are written, each indented by the 29-space inset.
                            // The exception's message and its causes are not.
                            for (StackTraceElement element : record.getThrown().getStackTrace()) {
                                exceptionT = exceptionT + insets;
                                exceptionT = exceptionT + element.toString();
                                exceptionT = exceptionT + "\n";
                            }
                        }
                        return fullMessage + "\n" + exceptionT;
                    }
                });
                logger.addHandler(fh);
            }
        } catch (IOException e) {
            Log.e("HexoPlusController", "Unable to create the logger", e);
            // An empty string marks a failed handler creation to the caller.
            dirName = "";
        }
        return dirName;
    }

    /**
     * Method used to fetch the log files in the HexoPlus directory and ZIP them up
     * into a new archive, after removing the previous archives.
     * @return The String path to the HexoPlus zip file, or null on failure.
     */
    public static String retrieveAllLogs () {
        final String dirName = Environment.getExternalStorageDirectory() + File.separator + "HexoPlus";
        // The archives folder sits inside the zipped folder. zipSubFolder skips sub-folders, so
        // old archives are never zipped into new ones.
        final String outDirName = dirName + File.separator + "archives";
        String zipFileName = null;

        File outDir = new File(outDirName);
        boolean outDirExists = outDir.exists() ? true : outDir.mkdir();
        if (outDirExists) {
            // Cleared before the new zip is written, so afterwards the folder holds the new
            // archive plus any file that could not be deleted.
            deleteOldArchives(outDir);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.FRANCE);
            Calendar calendar = new GregorianCalendar();
            String currentTime = formatter.format(calendar.getTime());

            final String outPath = outDirName + File.separator + "logs_hexoplus_" + currentTime + ".zip";
            if (zipFileAtPath(dirName, outPath)) {
                File zipFile = new File(outPath);
                zipFileName = zipFile.getAbsolutePath();
            }
        }

        // Null when the archives folder could not be made or zipping failed.
        return zipFileName;
    }

    /**
     * Method used to fetch the lastest generated logs (native, flight and android). Insert
     * into a String list and returned.
     * @return The String list of the last log files from the directory: lastest native, flight
     * and android.
     */
    public static ArrayList<String> retrieveLastLogs () {
        final String dirName = Environment.getExternalStorageDirectory() + File.separator + "HexoPlus";
        File dir = new File(dirName);
        // Only the top level of HexoPlus is searched. A folder that is missing or cannot be listed
        // gives no file.
        File[] filesArray = dir.listFiles();
        List<File> fileList = filesArray == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(filesArray));

        String lastestNative = getLastestModifiedLogFile(fileList, "native.log");
        String lastestFlight = getLastestModifiedLogFile(fileList, "flight.log");
        String lastestAndroid = getLastestModifiedLogFile(fileList, "android.log");

        // Order is native, flight, then android. Missing kinds are skipped, so the list has 0 to 3
        // paths.
        ArrayList<String> listToZip = new ArrayList<>();
        if (lastestNative != null)
            listToZip.add(lastestNative);
        if (lastestFlight != null)
            listToZip.add(lastestFlight);
        if (lastestAndroid != null)
            listToZip.add(lastestAndroid);

        return listToZip;
    }

    /**
     * Auxiliary method used to extract specific type of files having the name in the suffix
     * tag parameter.
     * @param fileList The origin list to be searched through for only entrys containing "tag".
     * @param tag The string that the entry must end with to be returned as part of the new list.
     * @return The list of files from the original "fileList" who ends with the string "tag".
     */
    private static List<File> getFilesEndingWith (List<File> fileList, String tag) {
        // Keeps the input order; nothing is sorted.
        List<File> orderedList = new ArrayList<>();
        for (File file : fileList)
            if (file.getName().endsWith(tag))
                orderedList.add(file);
        return orderedList;
    }

    /**
     * Auxiliary method returning the last modfied file of an array passed in parameter to
     * be searched through.
     * @param fileList The list of File in which to search the last modified one.
     * @return The String path to the last modified file, or null if the list is empty.
     */
    private static String getLatestModifiedFile (List<File> fileList) {
        String latestModified = null;
        if (fileList.isEmpty())
            latestModified = null;
        else {
            File lastModifiedFile = fileList.get(0);
            for (int i = 1; i < fileList.size(); i++)
                if (lastModifiedFile.lastModified() < fileList.get(i).lastModified())
                    lastModifiedFile = fileList.get(i);
            latestModified = lastModifiedFile.getPath();
        }
        return latestModified;
    }

    /**
     * Auxiliary method returning the last modified file from the list of files "fileArray"
     * ending with the suffix of "tag". Uses "getFilesEndingWith" and "getLatestModifiedFile"
     * as tools.
     * @param fileList The original input File list to be searched through.
     * @param tag The suffix used top restrane the list of files searched from the original "fileList".
     * @return The String path to the last modified file matching the "tag".
     */
    private static String getLastestModifiedLogFile (List<File> fileList, String tag) {
        List<File> orderedList = getFilesEndingWith(fileList, tag);
        return getLatestModifiedFile(orderedList);
    }

    /**
     * Auxiliary method used to remove all the old archived log zip files from the archive dir.
     * @param archiveDir The File where the archives are stored.
     */
    private static void deleteOldArchives (File archiveDir) {
        File[] logs = archiveDir.listFiles();
        for (File log : logs)
            if (log.exists() && log.canWrite())
                log.delete();
    }

    /**
     * Zips a file, or the log files of a directory, at the given path.
     * @param sourcePath The origin path to the source to be zipped.
     * @param toLocation The destination path of the zip file.
     * @return True if the archive was written, else false.
     */
    private static boolean zipFileAtPath (String sourcePath, String toLocation) {
        // Both branches copy in 2048-byte chunks.
        final int BUFFER = 2048;
        File sourceFile = new File(sourcePath);
        try (FileOutputStream dest = new FileOutputStream(toLocation);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            BufferedInputStream origin = null;
            if (sourceFile.isDirectory()) {
                // Cutting off the parent's length keeps the folder name in entry names. For
                // "/sdcard/HexoPlus/a.log" the parent "/sdcard" gives the entry "/HexoPlus/a.log".
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                // A single file is stored under its bare name, with no folders.
                String zippedFilePath = getLastPathComponent(sourcePath);
                ZipEntry entry = new ZipEntry(zippedFilePath);
                out.putNextEntry(entry);
                int count;
                try {
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Opens the given folder and zips the ".log" files directly contained in it; sub-folders are skipped.
     * @param out The ZipOutput stream that holds the files to be compressed into one archive.
     * @param folder The folder whose log files are added to the zip stream.
     * @param basePathLength The size of the base path referred to by all the future zipped sub-contents.
     * @throws IOException Captures IO exceptions that may occur during the treatment from the current folder.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        final int BUFFER = 2048;
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;

        for (File file : fileList) {
            // Only plain files ending in ".log" are added. Zips and sub-folders are left out.
            if (!file.isDirectory() && file.getPath().endsWith(".log")){
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(basePathLength);

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                try {
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }

    /**
     * Auxiliary method used to get the last component of a path in the form of aa/b/c/filename
     * returning exclusively the filename.
     * @param filePath The path of the file the user wants to retrive the last component of.
     * @return The last component of the "filePath"
     */
    private static String getLastPathComponent(String filePath) {
        // Splits on "/" only. Trailing empty parts are dropped by split, so "a/b/" gives "b".
        String segments[] = filePath.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }
}
