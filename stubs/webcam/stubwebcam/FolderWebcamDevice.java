// Stand-in for a webcam-capture (com.github.sarxos:webcam-capture 0.3.12) camera device: each
// frame is the folder's newest image (.png, .jpg, .jpeg, .bmp), scaled to fit the resolution and
// centred on black; an empty folder gives a black frame. Part of FolderWebcamDriver.
package stubwebcam;

import com.github.sarxos.webcam.WebcamDevice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import javax.imageio.ImageIO;

/**
 * Frames come from files, not hardware: open and close only toggle the flag that makes getImage
 * return null while closed, and the newest file is chosen by modification time, with a tie going
 * to the later name. A file is decoded again only when its name or time stamp changes, and a file
 * that cannot be read gives a black frame.
 */
final class FolderWebcamDevice implements WebcamDevice {
    private static final Dimension[] RESOLUTIONS = {new Dimension(640, 480), new Dimension(320, 240)};

    private final File folder;
    private Dimension resolution = RESOLUTIONS[0];
    private boolean open;
    /** The last file read, with its time stamp, so a frame decodes a file only once. */
    private File lastFile;
    private long lastModified;
    private BufferedImage lastImage;

    FolderWebcamDevice(File folder) {
        this.folder = folder;
    }

    @Override
    public String getName() {
        return "Stand-in webcam (" + folder.getPath() + ")";
    }

    @Override
    public Dimension[] getResolutions() {
        return RESOLUTIONS.clone();
    }

    @Override
    public synchronized Dimension getResolution() {
        return resolution;
    }

    @Override
    public synchronized void setResolution(Dimension size) {
        resolution = size;
    }

    @Override
    public synchronized BufferedImage getImage() {
        if (!open) return null;
        BufferedImage frame = new BufferedImage(resolution.width, resolution.height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        BufferedImage photo = newestPhoto();
        if (photo != null) {
            double scale = Math.min((double) frame.getWidth() / photo.getWidth(), (double) frame.getHeight() / photo.getHeight());
            int w = (int) Math.round(photo.getWidth() * scale);
            int h = (int) Math.round(photo.getHeight() * scale);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(photo, (frame.getWidth() - w) / 2, (frame.getHeight() - h) / 2, w, h, null);
        }
        g.dispose();
        return frame;
    }

    private BufferedImage newestPhoto() {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|bmp)"));
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified()
                        || (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)) {
                    newest = f;
                }
            }
        }
        if (newest == null) return null;
        if (!newest.equals(lastFile) || newest.lastModified() != lastModified) {
            try {
                lastImage = ImageIO.read(newest);
            } catch (IOException e) {
                lastImage = null;
            }
            lastFile = newest;
            lastModified = newest.lastModified();
        }
        return lastImage;
    }

    @Override
    public synchronized void open() {
        open = true;
    }

    @Override
    public synchronized void close() {
        open = false;
    }

    @Override
    public synchronized void dispose() {
        open = false;
        lastImage = null;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }
}
