/*
 * Builds zip archives from a pending list of files and extracts zip archives to a directory.
 * addDirectory and the addFile overloads queue EZippedFile records in alFiles. Each record holds a
 * path tail that starts at the caller's startDir, plus an optional prefix folder. createZip then
 * writes every queued regular file as one entry named from that tail and prefix, and empties the
 * list once the archive is closed, so entries must be added before each createZip call. The static
 * deflateZip reverses the process, and getStackTrace turns exceptions into text for its log
 * messages.
 */
package com.ibm.saf.server.external;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
    private final static String copyright0 = "Licensed Materials - Property of IBM";
    private final static String copyright1 = "5724-S81 ";
    private final static String copyright2 = "(C) Copyright IBM Corporation 2007  All Rights Reserved.";
    private final static String copyright3 = "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Class name passed to every logger call so messages identify their source.
     */
    private final static String CLAS = ZipUtility.class.getCanonicalName();

    /**
     * Pending entries in insertion order, which is also their order in the archive; emptied only
     * after a successful createZip.
     */
    private ArrayList<EZippedFile> alFiles = new ArrayList<EZippedFile>();

    /**
     * add all files under the specified directory to the zip file
     */
    public void addDirectory(File directory, String startDir) {
        // A null or missing directory, or a null startDir, queues nothing and logs nothing.
        if (directory != null && directory.exists() && startDir != null) {
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Recursion passes the same startDir down, so only the files are queued, never
                    // the subdirectories as entries.
                    addDirectory(files[i], startDir);
                } else {
                    String canPath = null;
                    try {
                        canPath = files[i].getCanonicalPath();
                    } catch (IOException e) {
                        LogFactory.getLogger().exception(CLAS, "addDirectory", e);
                        continue;
                    }

                    // The tail starts at the first occurrence of startDir anywhere in the
                    // canonical path, e.g. "/opt/app/logs/a.txt" with startDir "logs" stores
                    // "logs/a.txt"; a path without it is logged and skipped.
                    int indexOfStartDir = canPath.indexOf(startDir);
                    if (indexOfStartDir < 0) {
                        LogFactory.getLogger().log(900, 200, CLAS, "addDirectory",
                                BaseResources.get().getString("couldNotAddFileWrongStartDir", new String[] { canPath, startDir }));
                        continue;
                    }
                    EZippedFile file = new EZippedFile(files[i], canPath.substring(indexOfStartDir));
                    alFiles.add(file);
                }
            }
        }
    }

    public void addFile(File file, String startDir) {
        addFile(file, startDir, null);
    }

    public void addFile(File file, String startDir, String prefix) {
        // With no usable startDir the tail is empty, so createZip names the entry by the file name
        // alone; a nonexistent file is silently ignored.
        if (startDir == null || SharedUtils.trimUtil(startDir).equals("")) {
            if (file.exists()) {
                alFiles.add(new EZippedFile(file, "", prefix));
            }
            return;
        }
        String canPath = null;
        String absPath = null;
        try {
            // The canonical path resolves links and ".." segments while the absolute path keeps
            // them, so the absolute path serves as a second chance when startDir only appears in
            // the unresolved form.
            canPath = file.getCanonicalPath();
            absPath = file.getAbsolutePath();
        } catch (IOException e) {
            LogFactory.getLogger().exception(CLAS, "addFile", e);
            return;
        }
        int indexOfStartDir = -1;
        if (canPath != null) {
            indexOfStartDir = canPath.indexOf(startDir);
        }
        if (indexOfStartDir >= 0) {
            EZippedFile zFile = new EZippedFile(file, canPath.substring(indexOfStartDir), prefix);
            alFiles.add(zFile);
        } else if (absPath != null) {
            // Reached only when the canonical path lacks startDir; a match here stores the tail
            // cut from the absolute path instead.
            indexOfStartDir = absPath.indexOf(startDir);
            if (indexOfStartDir >= 0) {
                EZippedFile zFile = new EZippedFile(file, absPath.substring(indexOfStartDir), prefix);
                alFiles.add(zFile);
            } else {
                // The message reports the canonical path even though the absolute path was also
                // tried.
                LogFactory.getLogger().log(
                        900,
                        200,
                        CLAS,
                        "addFile",
                        BaseResources.get().getString("couldNotAddFileWrongStartDir", new String[] { canPath, startDir }));
            }
        }
    }

    /**
     * With no startDir the file becomes a top-level entry named by its file name.
     */
    public void addFile(File file) {
        addFile(file, null);
    }

    public File createZip() {
        File fTempFile = null;
        try {
            // The archive goes to a new temporary file that this class never deletes; null is
            // returned if creating or writing it fails.
            fTempFile = File.createTempFile("iru_ziptemp", ".zip");
            return createZip(fTempFile);
        } catch (Exception e) {
            LogFactory.getLogger().exception(CLAS, "createZip", e);
        }
        return null;
    }

    public File createZip(File zipFile) {
        // An empty list logs a message and returns null without opening zipFile.
        if (alFiles != null && alFiles.size() > 0) {
            try {
                BufferedInputStream origin = null;
                FileOutputStream dest = new FileOutputStream(zipFile);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

                // One 2048-byte buffer is reused for copying every entry.
                byte data[] = new byte[2048];
                for (int i = 0; i < alFiles.size(); i++) {
                    try {
                        EZippedFile fFileEntry = alFiles.get(i);
                        // Queued directories are skipped; only regular files produce entries.
                        if (!fFileEntry.getFileHandle().isDirectory()) {
                            FileInputStream fInStream = new FileInputStream(fFileEntry.getFileHandle());
                            origin = new BufferedInputStream(fInStream, 2048);

                            String entryName = null;
                            // The entry name is the file's path string from the first match of the
                            // stored tail, e.g. "/opt/app/logs/a.txt" with tail "logs/a.txt" gives
                            // "logs/a.txt". The stored tail itself is used when the path string lacks it.
                            if (fFileEntry.getDirectory() != null && !SharedUtils.trimUtil(fFileEntry.getDirectory()).equals("")) {
                                String fullFilename = fFileEntry.getFileHandle().toString();
                                int indexOfDir = fullFilename.indexOf(fFileEntry.getDirectory());
                                entryName = indexOfDir >= 0 ? fullFilename.substring(indexOfDir) : fFileEntry.getDirectory();
                            } else {
                                // Without a tail the entry is the bare file name, e.g. "a.txt".
                                entryName = fFileEntry.getFileHandle().getName();
                            }

                            if (fFileEntry.getPrefix() != null && !SharedUtils.trimUtil(fFileEntry.getPrefix()).equals("")) {
                                // The prefix becomes a leading folder joined with the platform
                                // separator, e.g. prefix "bundle" and "logs/a.txt" give
                                // "bundle/logs/a.txt" on a system whose separator is "/".
                                entryName = fFileEntry.getPrefix() + File.separatorChar + entryName;
                            }

                            ZipEntry entry = new ZipEntry(entryName);
                            // Storing the file's modification time lets deflateZip restore it on
                            // extraction.
                            entry.setTime(fFileEntry.getFileHandle().lastModified());

                            // Starting a new entry also closes the previous one, so entries need
                            // no explicit closeEntry.
                            out.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, 2048)) != -1) {
                                out.write(data, 0, count);
                            }

                            origin.close();
                        }
                    } catch (Exception e) {
                        // A failure on one file closes its input, logs, and moves on to the next
                        // queued file instead of abandoning the archive.
                        SharedUtils.closeQuietly(origin);
                        LogFactory.getLogger().exception(CLAS, "createZip", e);
                    }
                }

                // Closing writes the archive's central directory and closes the underlying file
                // stream.
                out.close();
            } catch (Exception e) {
                LogFactory.getLogger().exception(CLAS, "createZip", e);
                return null;
            }

            // Not reached when the outer block returns null, so a failed run keeps the queue for
            // another attempt.
            alFiles.clear();
        } else {
            LogFactory.getLogger().log(
                    900,
                    200,
                    CLAS,
                    "createZip",
                    BaseResources.get().getString("commonNullValue", new String[] { "" + alFiles }));
            return null;
        }

        return zipFile;
    }

    /**
     * Deflate the selected Zip file to the location specified
     */
    public static boolean deflateZip(File zipFile, String sDest, boolean bCreatePath) {
        // A null or missing archive returns false before anything is created.
        if (zipFile == null || !zipFile.exists()) {
            return false;
        }
        
        // Both slash forms are mapped to the platform separator so sDest can be given in either
        // style.
        if (sDest.indexOf("/") > -1) {
            sDest = sDest.replace('/', File.separatorChar);
        }
        
        if (sDest.indexOf("\\") > -1) {
            sDest = sDest.replace('\\', File.separatorChar);
        }
        
        if (bCreatePath) {
            File fPath = new File(sDest);
            // Fails only when the directory is absent and cannot be created.
            if (!fPath.exists() && !fPath.mkdirs()) {
                String message = BaseResources.get().getString("caSendScriptsError", new String[] { "unableMkdir" } );
                LogFactory.getLogger().log(900, 200, CLAS, "deflateZip", message);
                return false;
            }
        }

        // deflate zip file
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(zipFile);
            // The trailing separator makes the prefix check exact, e.g. destination "/tmp/out"
            // does not accept "/tmp/outside/x", and an entry named "../x" resolves outside and is
            // skipped.
            String destPath = new File(sDest).getCanonicalPath() + File.separator;
            Enumeration<?> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                is = new BufferedInputStream(zipfile.getInputStream(entry));
                int count;
                byte data[] = new byte[4096];
                // Entry names use "/" by zip convention, so the joined name is normalized the same
                // way as sDest.
                String outFilename = sDest + File.separatorChar + entry.getName();
                if (outFilename.indexOf("/") > -1) {
                    outFilename = outFilename.replace('/', File.separatorChar);
                }
                if (outFilename.indexOf("\\") > -1) {
                    outFilename = outFilename.replace('\\', File.separatorChar);
                }
                File fOut = new File(outFilename);
                // skip entries that would be written outside the destination directory
                if (!(fOut.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    is.close();
                    continue;
                }
                // Parent folders are created on demand because an archive may list a file before,
                // or without, its directory entry.
                if (fOut.getParentFile() != null && !fOut.getParentFile().exists()) {
                    fOut.getParentFile().mkdirs();
                }
                if (entry.isDirectory()) {
                    if (!fOut.exists()) {
                        fOut.mkdirs();
                    }
                } else {
                    FileOutputStream fos = new FileOutputStream(outFilename);
                    dest = new BufferedOutputStream(fos, 4096);
                    while ((count = is.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                    fos.close();

                    // Restores the modification time recorded in the entry, matching what
                    // createZip stores.
                    fOut.setLastModified(entry.getTime());
                }
            }
            zipfile.close();
        } catch (Exception e) {
            // Any failure closes whatever streams are still open, logs the full stack trace and
            // returns false; entries already extracted stay on disk.
            SharedUtils.closeQuietly(dest);
            SharedUtils.closeQuietly(is);
            SharedUtils.closeQuietly(zipfile);
            String message = BaseResources.get().getString("exceptionThrown", new String[] { getStackTrace(e) } );
            LogFactory.getLogger().log(900, 300, CLAS, "deflateZip", message);
            return false;
        }

        return true;
    }

    /**
     * @param t a <code>Throwable</code>
     * @return The stacktrace within the <code>Throwable</code>
     */
    public static String getStackTrace(Throwable t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(out);
        t.printStackTrace(pw);
        // Flushing the writer is needed before reading the buffer, otherwise buffered text would
        // be missing from the result.
        pw.flush();
        String sOut = null;
        try {
            out.flush();
            sOut = out.toString();
        } catch (IOException e) {
            LogFactory.getLogger().log(900, 200, CLAS, "getStackTrace",
                    BaseResources.get().getString("exceptionThrown", new String[] { e.getMessage() }), e);
            // If reading the buffer fails, the exception's message is returned instead of the
            // trace.
            sOut = t.getMessage();
        }
        return sOut;
    }

    /**
     * A non-static inner class, so each record is tied to the ZipUtility that created it;
     * createZip reads its file, tail and prefix to name the entry.
     */
    public class EZippedFile {
        private File fileHandle = null;
        /**
         * The path tail starting at startDir, or empty when the entry should use the bare file
         * name.
         */
        private String directory = null;
        /**
         * Optional leading folder for the entry name; null or blank means none.
         */
        private String prefix = null;

        public EZippedFile(File fFile, String sDir) {
            fileHandle = fFile;
            directory = sDir;
            prefix = null;
        }

        public EZippedFile(File fFile, String sDir, String prefixName) {
            fileHandle = fFile;
            directory = sDir;
            prefix = prefixName;
        }

        public String getDirectory() {
            return directory;
        }

        public void setDirectory(String directory) {
            this.directory = directory;
        }

        public File getFileHandle() {
            return fileHandle;
        }

        public void setFileHandle(File fileHandle) {
            this.fileHandle = fileHandle;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }
    }

}
