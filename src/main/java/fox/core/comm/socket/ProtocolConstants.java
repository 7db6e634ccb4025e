package fox.core.comm.socket;

/**
 * Marks the classes that speak the socket message protocol.
 */
public interface ProtocolConstants {
}
