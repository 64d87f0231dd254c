/*
 * Stand-in for the phone's media devices (camera, speaker): the JSR-135 Player life cycle shared by
 * CameraPlayer and ClipPlayer. MicroEmulator 2.0.4's Manager gives no player for them (see Manager).
 * States UNREALIZED -> REALIZED -> PREFETCHED -> STARTED, stop back to PREFETCHED, close -> CLOSED;
 * PlayerListener events are delivered in order on the player's own event thread, as MMAPI asks.
 */
package fakedevice;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

public abstract class BasePlayer implements Player {

    protected int state = UNREALIZED;
    /** for the subclasses' timed work (clip end, viewfinder frames); cancelled on close */
    protected final Timer timer = new Timer(true);
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private Thread eventThread;
    private final String contentType;

    protected BasePlayer(String contentType) {
        this.contentType = contentType;
        MIDletBridge.addMediaPlayer(this); // closed with the MIDlet, as the emulator's own players
    }

    /** Called on start() once the player is PREFETCHED; the subclass begins its work. */
    protected abstract void doStart();

    /** Called on stop(), deallocate and close while STARTED. */
    protected abstract void doStop();

    protected abstract Control findControl(String name);

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            doStart();
            post(PlayerListener.STARTED, new Long(getMediaTime()));
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            doStop();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            doStop();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            doStop();
        }
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
        timer.cancel();
    }

    public long setMediaTime(long now) throws MediaException {
        checkRealized();
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        checkRealized();
        return contentType;
    }

    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        Control c = findControl("VideoControl");
        return c == null ? new Control[0] : new Control[] {c};
    }

    public Control getControl(String name) {
        checkRealized();
        if (name == null) {
            throw new IllegalArgumentException();
        }
        // both "VideoControl" and the full class name, as MMAPI allows
        if (name.startsWith("javax.microedition.media.control.")) {
            name = name.substring("javax.microedition.media.control.".length());
        }
        return findControl(name);
    }

    /** Queues an event for the listeners; the event thread delivers them in order. */
    protected void post(String event, Object data) {
        synchronized (events) {
            if (listeners.isEmpty()) {
                return;
            }
            Object[] to = new Object[listeners.size()];
            listeners.copyInto(to);
            events.addElement(new Object[] {event, data, to});
            if (eventThread == null) {
                eventThread = new Thread() {
                    public void run() {
                        deliverEvents();
                    }
                };
                eventThread.setDaemon(true);
                eventThread.start();
            }
            events.notify();
        }
    }

    private void deliverEvents() {
        while (true) {
            Object[] e;
            synchronized (events) {
                while (events.isEmpty()) {
                    try {
                        events.wait();
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
                e = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            Object[] to = (Object[]) e[2];
            for (int i = 0; i < to.length; i++) {
                try {
                    ((PlayerListener) to[i]).playerUpdate(this, (String) e[0], e[1]);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            if (PlayerListener.CLOSED.equals(e[0])) {
                return;
            }
        }
    }

    protected void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    protected void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player not realized");
        }
    }
}
