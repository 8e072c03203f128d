/*
 * Opens resources packaged with the application and sleeps the calling thread. A leading '/' is
 * added to resource paths, so names resolve from the archive root, and a missing resource raises
 * an Exception naming the path.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceUtil {

    public static DataInputStream openDataStream(String path) throws Exception {
        return new DataInputStream(openResourceStream(path));
    }
    
    private static InputStream openResourceStream(String path) throws Exception {
        InputStream inputStream;
        if ((inputStream = AppLink.midlet.getClass().getResourceAsStream("/" + path)) == null) {
            throw new Exception("Resource file not found: " + path);
        }
        return inputStream;
    }
    
    public static void pause(long milliseconds) {
        if (milliseconds > 0L) {
            try {
                Thread.sleep(milliseconds);
            }
            catch (Exception exception) {
            }
        }
    }
}
