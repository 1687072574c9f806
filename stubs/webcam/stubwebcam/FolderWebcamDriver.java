// Stand-in for a webcam-capture (com.github.sarxos:webcam-capture 0.3.12) capture driver: instead
// of a camera it has one device whose frames are the newest image file of a folder, scaled to fit
// the chosen resolution on black. Copying another photo into the folder changes what the camera sees.
//
// Setting (system property / environment variable, default):
//   stub.webcam.dir / STUB_WEBCAM_DIR   stubs/webcam/photos
package stubwebcam;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import java.util.List;

public final class FolderWebcamDriver implements WebcamDriver {
    private final List<WebcamDevice> devices = List.of(new FolderWebcamDevice(folderSetting()));

    static java.io.File folderSetting() {
        String value = System.getProperty("stub.webcam.dir");
        if (value == null || value.isBlank()) value = System.getenv("STUB_WEBCAM_DIR");
        return new java.io.File(value == null || value.isBlank() ? "stubs/webcam/photos" : value.trim());
    }

    @Override
    public List<WebcamDevice> getDevices() {
        return devices;
    }

    @Override
    public boolean isThreadSafe() {
        // Every call of the device is synchronized.
        return true;
    }
}
