package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class MenuModel {
    public MenuModel(ChatCanvas a0) {
    }

    public int mode;

    public void start() {
    }

    public void stop() {
    }

    public int state;

    public void paint(Graphics a0) {
    }

    public byte[] data;
}
