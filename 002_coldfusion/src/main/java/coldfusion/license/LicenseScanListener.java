/*
 * start opens one socket, either joined to a multicast group on the port or bound to the given
 * unicast address and port, and runs a daemon thread on it. The thread answers each datagram equal
 * to MulticastSender.QUERY by sending the reply to the sender's address. It does this until
 * stopListening closes the socket.
 */
package coldfusion.license;

import coldfusion.security.SecurityUtils;
import coldfusion.server.CFService;
import coldfusion.tools.MulticastSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Answers the licence scans of other servers on the scan group and port with the MD5 digest of
 * this server's serial number and the machine's name.
 */
public class LicenseScanListener extends Thread {

    private final DatagramSocket socket;

    private LicenseScanListener(DatagramSocket socket) {
        super("License scan listener");
        setDaemon(true);
        this.socket = socket;
    }

    /** Starts the listener of the group and port; none when the port cannot be bound. */
    public static LicenseScanListener[] start(String group, String port) {
        // Any failure returns an empty array instead of an exception, so callers get zero or one
        // listener. This covers an unknown host, a port that is not a number
        // (NumberFormatException) and a bind error.
        try {
            InetAddress address = InetAddress.getByName(group);
            DatagramSocket socket;
            if (address.isMulticastAddress()) {
                MulticastSocket multicast = new MulticastSocket(Integer.parseInt(port));
                multicast.joinGroup(address);
                socket = multicast;
            } else {
                socket = new DatagramSocket(new InetSocketAddress(address, Integer.parseInt(port)));
            }
            LicenseScanListener listener = new LicenseScanListener(socket);
            listener.start();
            return new LicenseScanListener[] {listener};
        } catch (IOException | RuntimeException e) {
            return new LicenseScanListener[0];
        }
    }

    @Override
    public void run() {
        // One 256-byte buffer is reused for every receive; a longer datagram is cut to 256 bytes
        // and so cannot equal the query.
        byte[] buf = new byte[256];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                socket.receive(query);
                if (MulticastSender.QUERY.equals(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8))) {
                    // The answer is the serial number's digest, a tab and the host name. If the
                    // licence file is missing or the host name cannot be resolved, the IOException
                    // skips this answer and the loop goes on.
                    byte[] answer = (serialDigest() + "\t" + InetAddress.getLocalHost().getHostName()).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stopListening, or one answer lost
            }
        }
    }

    public void stopListening() {
        // Closing makes the blocked receive throw; run catches it, sees the socket closed and
        // ends.
        socket.close();
    }

    private static String serialDigest() throws IOException {
        Properties props = new Properties();
        // The licence file is read again for each query, so a changed serial number is answered
        // without a restart; a missing sn entry is hashed as an empty value.
        try (InputStream in = new FileInputStream(new File(CFService.getLibPath(), LicenseServiceImpl.LICENSE_FILE))) {
            props.load(in);
        }
        return SecurityUtils.hash(props.getProperty("sn", ""), "MD5", null, null);
    }
}
