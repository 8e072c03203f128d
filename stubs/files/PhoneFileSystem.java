/*
 * Stand-in for the phone's file system (JSR-75) as MicroEmulator 2.0.4 registers it
 * (org.microemu.cldc.file.FileSystem, with the same fsRoot setting), whose file connections also
 * do FileConnection.setFileConnection, which microemu-jsr-75 leaves empty. The folder or file
 * named in the current folder, or the parent for "..", is opened through MicroEmulator's own file
 * connector and takes the old connection's place; every other call goes on to MicroEmulator's
 * connection unchanged. It keeps no file system of its own.
 */
package files;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem implements ImplementationInitialization {

    private final FileSystem host = new FileSystem();

    public void registerImplementation(Map parameters) {
        host.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:");
        // Taken out first: registering over it would unload MicroEmulator's list of roots too.
        ImplFactory.unregistedGCF("file", files);
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return movable(files, (FileConnection) files.open(name, mode, timeouts), mode, timeouts);
            }
        });
    }

    /** A connection that setFileConnection moves to another file or folder. */
    private static FileConnection movable(final ConnectorDelegate files, FileConnection first, final int mode,
            final boolean timeouts) {
        final FileConnection[] current = {first};
        return (FileConnection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                new Class[] {FileConnection.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("setFileConnection")) {
                        try {
                            return method.invoke(current[0], args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                    String url = current[0].getURL();
                    if (!url.endsWith("/")) {
                        throw new IOException("Not a folder: " + url);
                    }
                    String next = args[0].equals("..") ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1)
                            : url + args[0];
                    FileConnection moved = (FileConnection) files.open(next, mode, timeouts);
                    if (!moved.exists()) {
                        moved.close();
                        throw new IOException("No such file or folder: " + next);
                    }
                    current[0].close();
                    current[0] = moved;
                    return null;
                });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        host.notifyMIDletDestroyed();
    }
}
