/*
 * connectSocket reads this and rejects a url without a host.
 */
package lt.lanlelin.protegus_gator.socket.model;

// what the page sends for its live socket
public class SocketParams {
    public String url;
}
