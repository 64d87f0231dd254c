/*
 * Stand-in for the phone's camera: the Player Manager.createPlayer gives for "capture://image" and
 * "capture://video", with a VideoControl. The "camera" sees a scene this class draws (sky, sun, a
 * house, and the time of day, so each frame differs). initDisplayMode(USE_GUI_PRIMITIVE, ...) gives an
 * lcdui ImageItem showing the scene at the display size, refreshed every second while the player is
 * STARTED (the viewfinder). getSnapshot encodes the scene with javax.imageio: "encoding=jpeg" (or png),
 * with optional "&width=W&height=H" (each side at most SOURCE_WIDTH, so portrait sizes work too);
 * without them it is SOURCE_WIDTH x SOURCE_HEIGHT. null = JPEG.
 */
package fakedevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer extends BasePlayer {

    public static final int SOURCE_WIDTH = 640;
    public static final int SOURCE_HEIGHT = 480;

    private final Video video = new Video();
    private ImageItem viewfinder;
    private int displayWidth = 160;
    private int displayHeight = 120;
    private TimerTask frames;

    public CameraPlayer(String locator) {
        super(locator.startsWith("capture://video") ? "video/x-camera" : "image/x-camera");
    }

    protected void doStart() {
        frames = new TimerTask() {
            public void run() {
                showFrame();
            }
        };
        timer.schedule(frames, 0, 1000);
    }

    protected void doStop() {
        frames.cancel();
    }

    protected Control findControl(String name) {
        return "VideoControl".equals(name) || "GUIControl".equals(name) ? video : null;
    }

    private synchronized void showFrame() {
        if (viewfinder != null && state != CLOSED) {
            BufferedImage frame = drawScene(displayWidth, displayHeight);
            int[] rgb = frame.getRGB(0, 0, displayWidth, displayHeight, null, 0, displayWidth);
            viewfinder.setImage(Image.createRGBImage(rgb, displayWidth, displayHeight, false));
        }
    }

    /** The scene in front of the camera, drawn at w x h. */
    static BufferedImage drawScene(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = h * 2 / 3;
        g.setPaint(new GradientPaint(0, 0, new Color(0x3070d0), 0, horizon, new Color(0xc0e0ff)));
        g.fillRect(0, 0, w, horizon);
        g.setPaint(new GradientPaint(0, horizon, new Color(0x50a040), 0, h, new Color(0x205010)));
        g.fillRect(0, horizon, w, h - horizon);
        int u = Math.max(1, Math.min(w, h) / 8);
        g.setColor(new Color(0xffe040));
        g.fillOval(w - 3 * u, u, 2 * u, 2 * u);
        // a house on the horizon
        int hx = w / 4;
        int hy = horizon - 2 * u;
        g.setColor(new Color(0xe0d0b0));
        g.fillRect(hx, hy, 3 * u, 2 * u);
        g.setColor(new Color(0xa03020));
        g.fillPolygon(new int[] {hx - u / 2, hx + 3 * u / 2, hx + 3 * u + u / 2},
                new int[] {hy, hy - 3 * u / 2, hy}, 3);
        g.setColor(new Color(0x604020));
        g.fillRect(hx + u, hy + u, u, u);
        Calendar now = Calendar.getInstance();
        String time = two(now.get(Calendar.HOUR_OF_DAY)) + ":" + two(now.get(Calendar.MINUTE)) + ":"
                + two(now.get(Calendar.SECOND));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, u)));
        g.setColor(Color.white);
        g.drawString(time, u / 2, h - u / 2);
        g.dispose();
        return img;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static int param(String type, String key, int dflt) {
        int at = type.indexOf(key + "=");
        if (at < 0) {
            return dflt;
        }
        int end = type.indexOf('&', at);
        return Integer.parseInt(type.substring(at + key.length() + 1, end < 0 ? type.length() : end));
    }

    private static String encoding(String type) {
        int at = type.indexOf("encoding=");
        if (at < 0) {
            return type;
        }
        int end = type.indexOf('&', at);
        return type.substring(at + 9, end < 0 ? type.length() : end);
    }

    private class Video implements VideoControl {
        private boolean shown;

        public Object initDisplayMode(int mode, Object arg) {
            synchronized (CameraPlayer.this) {
                checkRealized();
                if (shown) {
                    throw new IllegalStateException("display mode already set");
                }
                // Only USE_GUI_PRIMITIVE with no argument or the Item class name is accepted here;
                // MMAPI also defines USE_DIRECT_VIDEO with a Canvas argument, which this stub
                // rejects with IllegalArgumentException.
                if (mode != GUIControl.USE_GUI_PRIMITIVE
                        || arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
                    throw new IllegalArgumentException("mode " + mode);
                }
                shown = true;
                viewfinder = new ImageItem(null, null, Item.LAYOUT_CENTER, null);
                showFrame();
                return viewfinder;
            }
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException();
            }
            synchronized (CameraPlayer.this) {
                checkRealized();
                if (!shown) {
                    throw new IllegalStateException("initDisplayMode not called");
                }
                displayWidth = width;
                displayHeight = height;
                showFrame();
            }
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            synchronized (CameraPlayer.this) {
                checkRealized();
                if (!shown) {
                    throw new IllegalStateException("initDisplayMode not called");
                }
            }
            // A null type gives JPEG in this stub, whereas MMAPI leaves the default snapshot
            // format to the implementation.
            String type = imageType == null ? "encoding=jpeg" : imageType;
            String enc = encoding(type);
            String format;
            if ("jpeg".equals(enc) || "jpg".equals(enc) || "image/jpeg".equals(enc)) {
                format = "jpeg";
            } else if ("png".equals(enc) || "image/png".equals(enc)) {
                format = "png";
            } else {
                throw new MediaException("unsupported snapshot type: " + imageType);
            }
            int w;
            int h;
            try {
                w = param(type, "width", SOURCE_WIDTH);
                h = param(type, "height", SOURCE_HEIGHT);
            } catch (NumberFormatException e) {
                throw new MediaException("bad snapshot size: " + imageType);
            }
            if (w < 1 || h < 1 || w > SOURCE_WIDTH || h > SOURCE_WIDTH) {
                throw new MediaException("unsupported snapshot size: " + imageType);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(drawScene(w, h), format, out)) {
                    throw new MediaException("no " + format + " writer");
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }
}
