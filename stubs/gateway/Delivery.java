/*
 * Stand-in for the messenger gateway server (see Gateway): a message the gateway passed on to an
 * outside host (SMS, another IM network), recorded instead of sent.
 */
package gateway;

public class Delivery {
    public final String from;
    public final String to;
    /** Chat category of the other network, or 2 / 9 for SMS. */
    public final int network;
    public final String text;

    public Delivery(String from, String to, int network, String text) {
        this.from = from;
        this.to = to;
        this.network = network;
        this.text = text;
    }

    public String toString() {
        return from + " -> " + to + " (" + network + "): " + text;
    }
}
