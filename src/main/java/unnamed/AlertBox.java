package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class AlertBox {
    public AlertBox(String a0, int a1, String a2, Vector a3) {
    }

    public AlertBox(ChatCanvas a0, int a1, String a2) {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public void setText(String a0) {
    }

    public int style;

    public int height;

    public void paintDialog(Graphics a0, boolean a1) {
    }

    public void paint(Graphics a0) {
    }

    public int screenId;

    public int returnScreen;

    public Vector fields;

    public int size() {
        return 0;
    }

    public int getFieldType(int a0) {
        return 0;
    }

    public String getLabel(int a0) {
        return null;
    }

    public void setLabel(int a0, String a1) {
    }

    public void setDetail(int a0, String a1) {
    }

    public void removeAt(int a0) {
    }

    public int getSelectedIndex() {
        return 0;
    }

    public String getValue(int a0) {
        return null;
    }

    public String getRawValue(int a0) {
        return null;
    }

    public void setValue(int a0, String a1) {
    }

    public void setDisplayValue(int a0, String a1) {
    }

    public boolean isChecked(int a0) {
        return false;
    }

    public void setChecked(int a0, boolean a1) {
    }

    public void collapse(int a0) {
    }

    public void closeChoice(int a0) {
    }

    public void setExtra(String a0) {
    }

    public void setFields(String a0, String a1) {
    }

    public void selectPrevious() {
    }

    public void selectNext() {
    }

    public void moveUp() {
    }

    public void moveDown() {
    }

    public static SettingsStore sharedSettings;
}
