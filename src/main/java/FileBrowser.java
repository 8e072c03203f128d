/*
 * Browses the device file system through JSR-75 FileConnection, turning the roots or one
 * directory's entries into currentList for FileBrowserScreen. One FileConnection is kept open and
 * moved with setFileConnection as directories are opened or left. tempEntries keeps the last roots
 * listing, so goUp can tell when it is back at a root. listRoots, and openEntry or goUp on a
 * directory, rebuild currentList and then call screen.resetMenu. Opening a file instead records
 * its URL in tempFileUrl, and readFile reads a whole file by URL.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Lists file system roots or one directory into currentList, directories first, and asks the
 * screen to reset its menu after each listing.
 */
public final class FileBrowser
        implements FileSystemListener, Runnable {
    /**
     * Separator from the file.separator property, or "/" when unset; directory names are also
     * checked against "/" in case the two differ.
     */
    public static final String separator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";
    /**
     * The single connection, positioned on the directory being listed; null until the first
     * directory is opened.
     */
    private FileConnection conn;
    private Thread tempActiveThread;
    /**
     * Holds the roots from the last listRoots call; goUp compares against it.
     */
    private Vector tempEntries;
    public String[] currentList;
    /**
     * Filename suffixes to keep, such as ".png"; null keeps every file.
     */
    private String tempSubTypes[];
    /**
     * URL of the last file chosen in openEntry; null until then.
     */
    public String tempFileUrl = null;
    public boolean inThread;
    /**
     * True while currentList holds roots, so the next directory opened needs a fresh connection
     * rather than a relative move.
     */
    public boolean rootsLoaded;
    public FileBrowserScreen screen;

    public FileBrowser(String subtypes[], FileBrowserScreen screen) {
        this.tempEntries = new Vector();
        this.tempSubTypes = subtypes;
        this.screen = screen;
        // Registers with FileSystemRegistry so rootChanged is called when roots are added or
        // removed.
        FileSystemRegistry.addFileSystemListener(this);
        this.tempActiveThread = new Thread(this);
        this.tempActiveThread.start();
    }

    public final void rootChanged(int state, String root) {
        this.tempActiveThread = new Thread(this);
        this.tempActiveThread.start();
    }

    public final void run() {
    }

    public final String[] listRoots() {
        this.tempEntries.removeAllElements();

        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            this.tempEntries.addElement(roots.nextElement());
        }

        // Roots are copied in the order the registry enumerates them.
        this.currentList = new String[this.tempEntries.size()];
        for (int i = 0; i < this.currentList.length; i++) {
            this.currentList[i] = ((String) this.tempEntries.elementAt(i));
        }
        this.screen.resetMenu();

        this.rootsLoaded = true;


        return this.currentList;
    }

    public final boolean openEntry(int pos)
            throws IOException, OutOfMemoryError {
        String tempDir = this.currentList[pos];
        // A trailing separator marks a directory; the first one, or a root chosen from the roots
        // list, opens a read-only connection, later ones move it.
        if ((tempDir.endsWith(separator)) || (tempDir.endsWith("/"))) {
            if (this.conn == null || this.rootsLoaded) {
                if (this.conn != null) this.conn.close();
                this.conn = ((FileConnection) Connector.open("file:///" + tempDir, Connector.READ));
            } else {
                this.conn.setFileConnection(tempDir);
            }
            listEntries(this.tempSubTypes);
            this.rootsLoaded = false;
            return true;
        }

        // A file: its URL is the current directory URL plus its name, such as a URL ending in
        // "/pics/" plus "a.png".
        this.tempFileUrl = this.conn.getURL() + tempDir;
        return false;
    }

    public final String getCurrentPath() {
        if (this.conn != null) {
            return this.conn.getURL().substring(7, this.conn.getURL().length());
        }
        return separator;
    }

    public final void goUp()
            throws IOException, SecurityException {
        // When the current directory is one of the roots from the last listing, going up shows the
        // roots again instead of moving to "..".
        if (this.tempEntries.contains(this.conn.getPath() + this.conn.getName())) {
            listRoots();
            return;
        }

        // Moves the existing connection to the parent and relists with the same filter.
        this.conn.setFileConnection("..");
        listEntries(this.tempSubTypes);
    }

    public static byte[] readFile(String filename)
            throws IOException {
        FileConnection fc = null;
        DataInputStream dis = null;
        byte byteData[] = null;
        try {
            // Reads fileSize bytes in one readFully, so the whole file is held in memory and its
            // size must fit in an int; the finally block closes the stream and the connection on
            // success or failure.
            fc = (FileConnection) Connector.open(filename, Connector.READ);
            dis = fc.openDataInputStream();
            byteData = new byte[(int) fc.fileSize()];
            dis.readFully(byteData);
            fc.close();
        } finally {
            if (dis != null) {
                dis.close();
            }
            if (fc != null) {
                fc.close();
            }
        }
        return byteData;
    }

    private void listEntries(String subTypes[]) {
        Vector tempDirs = new Vector();
        Vector tempFiles = new Vector();
        Enumeration e = null;
        String fileName = null;
        try {
            // Hidden entries are listed too; names ending in a separator are directories, the rest
            // are files kept only if they pass the suffix filter.
            e = this.conn.list("*", true);
            while (e.hasMoreElements()) {
                fileName = (String) e.nextElement();
                if ((!fileName.endsWith(separator)) && (!fileName.endsWith("/"))) {
                    if ((subTypes == null) || (matchesFilter(fileName))) {
                        tempFiles.addElement(fileName);
                    }
                } else {
                    tempDirs.addElement(fileName);
                }
            }

            // Directories first, then files, each in listing order: 2 directories and 3 files give
            // directories at 0-1 and files at 2-4.
            this.currentList = new String[tempDirs.size() + tempFiles.size()];


            for (int i = 0; i < tempDirs.size(); i++) {
                this.currentList[i] = ((String) tempDirs.elementAt(i));
            }


            for (int i = tempDirs.size(); i < tempDirs.size() + tempFiles.size(); i++) {
                this.currentList[i] = ((String) tempFiles.elementAt(i - tempDirs.size()));
            }

        } catch (Exception ex) {
            // Listing errors are only logged; the screen still gets resetMenu.
            System.out.println("ERROR EN DISPLAY SET CURRENTS:" + ex.toString());
        }
        this.screen.resetMenu();
    }

    private boolean matchesFilter(String fileName) {
        boolean res = false;
        // Case-sensitive suffix test that stops at the first match: with {".jpg", ".png"}, "a.png"
        // matches but "a.PNG" does not.
        for (int i = 0; (!res) && (i < this.tempSubTypes.length); i++) {
            if (fileName.endsWith(this.tempSubTypes[i]))
                res = true;
        }

        return res;
    }
}
