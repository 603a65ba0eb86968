/*
 * Receives frames other than 538 and 539, a lost connection, and a tick each second.
 */
package unnamed;

public interface NetworkListener {

    boolean dispatch(int cmd, PacketBuffer packet);

    void onConnectionLost();

    void onTick(long now);
}
