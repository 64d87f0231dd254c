package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class SettingsStore {
    public SettingsStore() {
    }

    public SettingsStore(short a0) {
    }

    public void put(MenuItem a0) {
    }

    public String get(short a0) {
        return null;
    }

    public String getString(short a0) {
        return null;
    }

    public Integer getInt(short a0) {
        return null;
    }

    public byte[] toBytes() {
        return null;
    }

    public void load(java.io.InputStream a0) {
    }
}
