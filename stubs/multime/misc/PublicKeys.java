/*
 * Stand-in for the outside multime multitasking framework's key interface: public entry points
 * through which MultiME (another package) hands key events back to a canvas, whose own
 * keyPressed/keyRepeated/keyReleased are protected.
 */
package multime.misc;

public interface PublicKeys {

    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
