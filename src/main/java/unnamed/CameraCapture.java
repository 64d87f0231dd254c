package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;
import com.quavovia.Roshan.*;

/**
 * Camera capture (screen 45). The constructor opens the camera (MMAPI) and puts its viewfinder on the
 * canvas's capture form; it throws when there is no camera, and the canvas then shows error 318.
 * start() in mode 1 takes the picture: the canvas is current again, state 1 while the snapshot is
 * taken, 2 once `data` holds the JPEG (then painted as a preview and offered with OK).
 */
public class CameraCapture {
    public int mode;
    /** 0 = viewfinder on the form, 1 = taking the picture, 2 = captured (data set) */
    public int state;
    /** the captured JPEG */
    public byte[] data;

    private ChatCanvas canvas;
    private Player player;
    private VideoControl video;
    private Image preview;
    private boolean failed;
    private boolean stopped;

    public CameraCapture(ChatCanvas canvas) {
        this.canvas = canvas;
        try {
            // the locators and the order of the canvas's camera probe
            try {
                player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                player = Manager.createPlayer("capture://video");
            }
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            Object item = video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null);
            if (item instanceof Item) {
                canvas.cameraForm.append((Item) item);
            }
            player.start();
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            throw new RuntimeException(e.toString());
        }
    }

    public void start() {
        if (mode != 1) {
            try {
                player.start();
            } catch (Exception e) {
            }
            return;
        }
        state = 1;
        // the snapshot may block: it is taken off the event thread
        new Thread() {
            public void run() {
                capture();
            }
        }.start();
    }

    private void capture() {
        byte[] jpeg = null;
        Image image = null;
        try {
            jpeg = video.getSnapshot(snapshotType(ChatCanvas.loadIntSetting(8)));
            image = fitImage(Image.createImage(jpeg, 0, jpeg.length), ChatCanvas.screenWidth - 8,
                    ChatCanvas.screenHeight - 8);
            // the viewfinder is not shown again: free the camera now (OK sends without calling stop)
            player.close();
        } catch (Throwable e) {
            jpeg = null;
        }
        synchronized (this) {
            if (stopped) {
                return;
            }
            if (jpeg == null) {
                failed = true;
            } else {
                data = jpeg;
                preview = image;
                state = 2;
            }
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** The snapshot type for the resolution setting (8): 0 = the camera's own size, 1..8 as the probe. */
    private static String snapshotType(int resolution) {
        switch (resolution) {
            case 1: return "encoding=jpeg&width=128&height=160";
            case 2: return "encoding=jpeg&width=240&height=320";
            case 3: return "encoding=jpeg&width=288&height=352";
            case 4: return "encoding=jpeg&width=480&height=640";
            case 5: return "encoding=jpeg&width=160&height=120";
            case 6: return "encoding=jpeg&width=320&height=240";
            case 7: return "encoding=jpeg&width=352&height=288";
            case 8: return "encoding=jpeg&width=640&height=480";
            default: return "encoding=jpeg";
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (player != null) {
            player.close();
        }
    }

    public void paint(Graphics g) {
        int w = ChatCanvas.screenWidth;
        int h = ChatCanvas.screenHeight;
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        Image image = preview;
        if (state == 2 && image != null) {
            g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // 238 is the canvas's "please wait" text, 318 its camera error
        g.setColor(0xffffff);
        g.setFont(ChatCanvas.normalFont);
        g.drawString(Strings.get(failed ? 318 : 238), w / 2, (h - ChatCanvas.normalFont.getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    /** The image scaled down (nearest pixel) to fit w x h, or itself when it fits. */
    static Image fitImage(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (sw <= w && sh <= h || w < 1 || h < 1) {
            return src;
        }
        // keep the aspect ratio
        int dw = w;
        int dh = sh * w / sw;
        if (dh > h) {
            dh = h;
            dw = sw * h / sh;
        }
        if (dw < 1) {
            dw = 1;
        }
        if (dh < 1) {
            dh = 1;
        }
        int[] row = new int[sw];
        int[] out = new int[dw * dh];
        int lastY = -1;
        for (int y = 0; y < dh; y++) {
            int sy = y * sh / dh;
            if (sy != lastY) {
                src.getRGB(row, 0, sw, 0, sy, sw, 1);
                lastY = sy;
            }
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = row[x * sw / dw];
            }
        }
        return Image.createRGBImage(out, dw, dh, false);
    }
}
