package com.quavovia.Roshan;

import java.util.*;
import javax.microedition.lcdui.*;
import com.quavovia.Roshan.*;
import unnamed.*;

public class ChatSession {
    public ChatSession(ChatCanvas a0, Main a1, ContactList2 a2, ChatStore a3) {
    }

    public void start() {
    }

    public static boolean enabled;

    public static String gatewayUrl;

    public static String proxyAddress;

    public static String proxyPort;

    public boolean busy;

    public boolean syncing;

    public boolean secure;

    public boolean exitRequested;

    public boolean reconnecting;

    public java.util.Timer reconnectTimer;

    public long reconnectDelay;

    public int sequenceNumber;

    public String sessionId;

    public Vector pendingPackets;

    public Vector pendingReplies;

    public Vector pendingRooms;

    public Vector pendingGroupChats;

    public boolean hasPending(short a0) {
        return false;
    }

    public void resetState() {
    }

    public void closeConnection() {
    }

    public void cancelRequest() {
    }

    public void login(String a0, String a1) {
    }

    public void requestResource(String a0, int a1) {
    }

    public void sendCommand(short a0) {
    }

    public void sendRequest(short a0, String a1) {
    }

    public void sendImCommand(short a0, int a1, int a2, boolean a3) {
    }

    public void requestList() {
    }

    public void subscribe(String a0, byte a1) {
    }

    public void requestChat(String a0, boolean a1) {
    }

    public void requestPage(byte a0) {
    }

    public void requestGroupMembers(String a0, byte a1) {
    }

    public void requestRoomInfo(String a0) {
    }

    public void sendRoomRequest(short a0, String a1, String a2) {
    }

    public void leaveGroupChat(String a0, byte a1) {
    }

    public void sendAction(String a0, String a1, String a2, byte a3) {
    }

    public void sendMessage(short a0, String a1, int a2, String a3, byte[] a4, short a5, int a6) {
    }

    public void sendChatMessage(short a0, String a1, String a2, int a3, byte[] a4, short a5, int a6) {
    }

    public void sendAcknowledge(int a0, byte a1) {
    }

    public void respondToInvite(byte a0, int a1) {
    }

    public void setPresence(int a0, int a1) {
    }

    public void changeStatusMessage(String a0, String a1) {
    }

    public void setDisplayPicture(String a0, String a1) {
    }

    public void uploadPhoto(short a0, byte[] a1, short a2, byte a3) {
    }

    public void requestContact(String a0, boolean a1) {
    }

    public void addContactByName(String a0) {
    }

    public void renameGroup(String a0, int a1) {
    }

    public void moveContactToGroup(int a0, int a1) {
    }

    public void sendContactRequest(short a0, int a1) {
    }

    public void updateContact(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, int a8, int a9) {
    }

    public void updateProfile(String a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, int a8, boolean a9, Object a10) {
    }

    public void updateAccount(String a0, String a1) {
    }

    public void updatePrivacy(String a0, byte a1, byte a2, byte a3) {
    }

    public void register(String a0, String a1, String a2, String a3, String a4) {
    }

    public void submitCode(String a0) {
    }

    public void submitDetails(String a0, String a1, int a2, int a3) {
    }

    public void submitImSettings(byte a0) {
    }

    public void requestInfo(int a0) {
    }

    public void checkForUpdate() {
    }

    public void fetchLanguageList(String a0) {
    }

    public void downloadLanguage(String a0) {
    }

    public void setLanguage(String a0) {
    }

    public void startSync() {
    }

    public void sendValue(String a0) {
    }

    public void sendKey(String a0) {
    }

    public void removeBookmark(String a0, int a1) {
    }
}
