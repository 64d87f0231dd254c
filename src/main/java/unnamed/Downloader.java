package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class Downloader {
    public Downloader(ChatCanvas a0) {
    }

    public int mode;

    public void start() {
    }

    public int state;

    public byte[] data;

    public String status;

    public void capture() {
    }

    public void paint(Graphics a0) {
    }

    public void moveUp() {
    }

    public void moveDown() {
    }

    public boolean moveLeft() {
        return false;
    }

    public boolean moveRight() {
        return false;
    }
}
