package com.quavovia.Roshan;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class Strings {
    public Strings() {
    }

    public void send(SettingsStore a0) {
    }

    public static String get(int a0) {
        return null;
    }

    public static String format(String a0, String a1) {
        return null;
    }

    public static String buildUrl(String a0, String a1) {
        return null;
    }

    public static String resolveUrl(String a0, String a1) {
        return null;
    }

    public static String encodeUrl(String a0) {
        return null;
    }

    public static boolean isEmpty(String a0) {
        return false;
    }

    public static Image getImage(int a0) {
        return null;
    }

    public static void drawPanel(Graphics a0, int a1, int a2, int a3, int a4, int a5, boolean a6, boolean a7) {
    }

    public static void fillBackground(Graphics a0, int a1, int a2, int a3, int a4) {
    }

    public static boolean isOptionAvailable() {
        return false;
    }

    public static boolean isAltOptionAvailable() {
        return false;
    }

    public static MenuItem loadPage(String a0) {
        return null;
    }

    public static boolean storeEntry(int a0, String a1, String a2, String a3, byte[] a4) {
        return false;
    }

    public static void flush() {
    }

    public static void setStatus(String a0) {
    }

    public static void clear() {
    }

    public static void reset() {
    }
}
