/*
 * Prepares the phone before the app starts: camera support turned on by a system property,
 * user.home pointed at a temp directory, and two files under the emulator's root c/, a real 40x30
 * JPEG and three bytes that are no image. The ordered tests then set alice's display picture from
 * the camera and from beach.jpg, fail on broken.jpg, pick from the album page, send a photo to a
 * page and choose a camera size. They share alice's server account, so counts carry over: photos
 * reach 1, then 2, stay at 2, then reach 3, and the names photo-alice-1 and photo-alice-2 follow
 * upload order.
 */
package com.quavovia.Roshan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Photos from the camera, the phone's files and the online album, as display picture and for a page. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhotoTest {
    private static App app;
    /**
     * The bytes written for beach.jpg, kept so test 2 can compare them byte for byte with what the
     * server stored.
     */
    private static byte[] jpeg;

    @BeforeAll
    static void start() throws Exception {
        // the phone: a camera, and a JPEG in its memory (root c/ of the emulator's file system under user.home)
        System.setProperty("supports.video.capture", "true");
        // These properties are set before the App is created below, so the emulator's file system
        // can find the files.
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        File photo = new File(home, ".microemulator/filesystem/c/beach.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        jpeg = Files.readAllBytes(photo.toPath());
        // Three bytes that decode to no image, which make the picker's load fail in
        // brokenFileIsNotSent.
        Files.write(new File(home, ".microemulator/filesystem/c/broken.jpg").toPath(), new byte[] {1, 2, 3});
        app = new App();
        app.logIn("alice", "wonderland");
    }

    @AfterAll
    static void stop() {
        app.stop();
    }

    /** Own entry ▸ Me ▸ display picture: the photo menu in mode 55. */
    private static void displayPictureMenu() throws Exception {
        app.command(191);
        app.choose(190);
        app.choose(55);
        assertEquals(28, app.topMenu().type);
    }

    /** The canvas's camera (screen 45) and file picker (screen 47); private to it. */
    private static unnamed.CameraCapture camera() {
        // Read by reflection on every call, so each poll sees the canvas's current instance and
        // not one captured earlier.
        return (unnamed.CameraCapture) field("cameraCapture");
    }

    private static unnamed.FilePicker picker() {
        return (unnamed.FilePicker) field("filePicker");
    }

    /**
     * Wraps the checked ReflectiveOperationException in an AssertionError so the helper can be
     * called inside the BooleanSupplier lambdas passed to app.await.
     */
    private static Object field(String name) {
        try {
            java.lang.reflect.Field f = ChatCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(app.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** In the file picker: root c/, then beach.jpg, then OK to use it. */
    private static void pickBeachJpg() throws Exception {
        // Each step waits for the picker's status to clear before pressing 88; the second 88 opens
        // the first file in c/, which must be beach.jpg, since the broken-file test needs one DOWN
        // to reach broken.jpg.
        app.await("the roots", () -> picker().status == null);
        app.command(88);
        app.await("folder c/", () -> picker().status == null);
        app.command(88);
        app.await("the file loaded", () -> picker().state == 2);
        app.command(88);
    }

    private static gateway.Account alice() {
        return app.server().account("alice");
    }

    @Test
    @Order(1)
    void cameraPhotoBecomesTheDisplayPicture() throws Exception {
        displayPictureMenu();
        app.choose(130);
        assertEquals(45, ChatCanvas.currentScreen);
        assertTrue(MicroEmu.current(app.main) instanceof Form);
        app.command(53);
        app.await("the picture taken", () -> camera().state == 2);
        app.command(88);
        // The upload runs in the background, so the test waits on the server's photo count, then
        // checks that the new photo became the picture and that the app is back on screen 10.
        app.await("the upload", () -> alice().photos.size() == 1);
        assertEquals("photo-alice-1", alice().picture);
        assertEquals(10, ChatCanvas.currentScreen);
    }

    @Test
    @Order(2)
    void phoneFileBecomesTheDisplayPicture() throws Exception {
        displayPictureMenu();
        app.choose(129);
        assertEquals(47, ChatCanvas.currentScreen);
        pickBeachJpg();
        app.await("the upload", () -> alice().photos.size() == 2);
        // The server received exactly the file's bytes, with no re-encoding on the phone.
        assertArrayEquals(jpeg, alice().photos.get("photo-alice-2"));
        assertEquals("photo-alice-2", alice().picture);
    }

    @Test
    @Order(3)
    void brokenFileIsNotSent() throws Exception {
        displayPictureMenu();
        app.choose(129);
        app.await("the roots", () -> picker().status == null);
        app.command(88);
        app.await("folder c/", () -> picker().status == null);
        // DOWN moves past beach.jpg to broken.jpg, and state 3 is awaited as the failed load.
        app.key(App.DOWN);
        app.command(88);
        app.await("the load failed", () -> picker().state == 3);
        app.command(29); // the only soft key left: Cancel
        // Cancel resets the picker to state 0 but keeps screen 47; command 74 then leaves it for
        // screen 10.
        assertEquals(0, picker().state);
        assertEquals(47, ChatCanvas.currentScreen);
        app.command(74);
        assertEquals(10, ChatCanvas.currentScreen);
        // Nothing was uploaded from the broken file: still two photos, and the picture from test
        // 2.
        assertEquals(2, alice().photos.size());
        assertEquals("photo-alice-2", alice().picture);
    }

    @Test
    @Order(4)
    void albumPhotoBecomesTheDisplayPicture() throws Exception {
        displayPictureMenu();
        app.choose(131);
        BrowserTest.awaitPage(app, "Album");
        BrowserTest.act(app, 8, 106);
        app.await("the picture chosen", () -> "photo-alice-1".equals(alice().picture));
        assertEquals(-1, app.canvas.chatStore.indexOf(7));
    }

    @Test
    @Order(5)
    void pageAsksForAPhotoAndGetsIt() throws Exception {
        app.command(191);
        app.choose(140);
        BrowserTest.awaitPage(app, "/groups/");
        BrowserTest.act(app, 8, 0); // the last element, the outside link
        app.key(App.UP);
        BrowserTest.act(app, 7, 73); // Scrapbook
        BrowserTest.awaitPage(app, "Scrapbook");
        BrowserTest.act(app, 8, 106);
        // The expression gives -1 unless the top menu is type 28, the photo menu, so one assertion
        // checks both the menu and input mode 26.
        assertEquals(26, app.topMenu().type == 28 ? app.canvas.inputMode : -1);
        app.choose(129);
        pickBeachJpg();
        app.await("the upload", () -> alice().photos.size() == 3);
        // A photo sent to a page is stored as a third photo but leaves the display picture from
        // test 4, and the app stays on screen 48.
        assertEquals("photo-alice-1", alice().picture);
        assertEquals(48, ChatCanvas.currentScreen);
    }

    @Test
    @Order(6)
    void cameraSizesProbedThenOneChosen() throws Exception {
        app.command(191); // the page's options ▸ main menu ▸ settings
        app.choose(373);
        app.choose(288);
        app.choose(48);
        app.choose(50);
        // Setting 9 must read 1 and the waitDialog field must be null, so the probe has finished
        // before the menu titled with string 48 is used.
        app.await("the probe of the eight sizes", () -> ChatCanvas.loadIntSetting(9) == 1 && field("waitDialog") == null);
        assertEquals(Strings.get(48), app.topMenu().getTitle());
        app.choose(50);
        unnamed.MenuItem sizes = app.topMenu();
        assertEquals(36, sizes.type);
        // All eight size entries, indices 1 to 8, must be enabled after the probe; a disabled one
        // fails with its label as the message.
        for (int i = 1; i <= 8; i++) {
            assertTrue(!sizes.isDisabled(i), sizes.getLabel(i));
        }
        app.key(App.DOWN);
        app.key(App.DOWN);
        // After two DOWN presses the cursor is on 240x320, and FIRE must store 2 in setting 8.
        assertEquals("240x320", sizes.getLabel(sizes.cursor));
        app.key(App.FIRE);
        assertEquals(2, ChatCanvas.loadIntSetting(8));
    }
}
