package com.quavovia.Roshan;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class SessionTask extends java.util.TimerTask {
    public SessionTask(ChatSession a0) {
    }

    public void run() {
    }
}
