/*
 * Stand-in for JSR-135's RecordControl, which microemu-midp lacks: only the members that
 * MediaCaptureScreen calls. The microphone and camera behind it are stand-ins too.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
