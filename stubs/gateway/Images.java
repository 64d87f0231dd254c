/* Stand-in for the messenger gateway server (see Gateway): draws the images it serves. */
package gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class Images {
    private Images() {
    }

    /** A 16x16 PNG face for a name (an emoticon, a user's picture); the colour follows the name. */
    public static byte[] emoticon(String name) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFFD040 ^ (name.hashCode() & 0x3F3F3F)));
        g.fillOval(0, 0, 15, 15);
        g.setColor(Color.BLACK);
        g.drawOval(0, 0, 15, 15);
        g.fillRect(4, 5, 2, 2);
        g.fillRect(10, 5, 2, 2);
        g.drawArc(4, 6, 8, 6, 200, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
