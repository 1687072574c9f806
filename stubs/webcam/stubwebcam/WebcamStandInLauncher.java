// Starts the app with the webcam stand-in: registers FolderWebcamDriver as webcam-capture's driver
// (in place of the cameras of this machine), then calls the app's own main.
package stubwebcam;

import com.github.sarxos.webcam.Webcam;

public final class WebcamStandInLauncher {
    private WebcamStandInLauncher() {
    }

    public static void main(String[] args) {
        Webcam.setDriver(new FolderWebcamDriver());
        com.example.bellerel.desktop.MainKt.main();
    }
}
