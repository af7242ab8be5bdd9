/*
 * Sends one query datagram to an address and port, then gathers tab-separated answers until two
 * seconds have passed. Each answering machine is grouped under the text before the tab.
 * findServers owns the socket for the whole exchange. SnifferResults collects the answers into a
 * map of sets, and the equals and hashCode of MachineInfo make a machine that answers twice count
 * once.
 */
package coldfusion.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The licence scan: asks every server listening on the scan group and port which licence it runs
 * and collects the answers for two seconds. An answer is "licence digest TAB machine name".
 */
public final class MulticastSender {

    public static final String QUERY = "CFLICENSESCAN";
    private static final int ANSWER_WAIT_MS = 2000;

    private MulticastSender() {
    }

    public static SnifferResults findServers(String group, int port, byte ttl) throws IOException {
        SnifferResults results = new SnifferResults();
        InetAddress address = InetAddress.getByName(group);
        // A multicast group gets a MulticastSocket so that the TTL can be set; any other address
        // is sent the query through a plain DatagramSocket.
        try (DatagramSocket socket = address.isMulticastAddress() ? new MulticastSocket() : new DatagramSocket()) {
            if (socket instanceof MulticastSocket multicast) {
                multicast.setTimeToLive(ttl);
            }
            byte[] query = QUERY.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(query, query.length, address, port));
            long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
            byte[] buf = new byte[1024];
            while (System.currentTimeMillis() < end) {
                // Each receive waits only for what remains of the two seconds, and Math.max keeps
                // the timeout at least 1 ms, since a timeout of 0 would wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the window has closed, so the loop ends instead of retrying.
                    break;
                }
                // Only the received length is decoded, because buf is reused and may still hold
                // bytes of a longer earlier answer, and answers longer than 1024 bytes are cut to
                // that size. The limit of 2 keeps later tabs in the machine name: "d1", tab,
                // "web", tab, "01" gives "d1" and "web", tab, "01".
                String[] parts = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split("\t", 2);
                // An answer without a tab is skipped.
                if (parts.length == 2) {
                    results.add(parts[0], new MachineInfo(parts[1], answer.getAddress().getHostAddress()));
                }
            }
        }
        return results;
    }

    /** The servers that answered, by licence digest. */
    public static class SnifferResults {
        private final Map<String, Set<MachineInfo>> byLicense = new HashMap<>();

        void add(String licenseDigest, MachineInfo machine) {
            // The set for a digest is created on first use, and a repeated name and address pair
            // is absorbed by the set.
            byLicense.computeIfAbsent(licenseDigest, k -> new HashSet<>()).add(machine);
        }

        public Iterator keys() {
            return byLicense.keySet().iterator();
        }

        /** The machines running the licence, or null when none answered with it. */
        public Set getMachinesForLicense(String licenseDigest) {
            return byLicense.get(licenseDigest);
        }
    }

    /** A server that answered the scan. */
    public static class MachineInfo {
        private final String machineName;
        private final String address;

        MachineInfo(String machineName, String address) {
            this.machineName = machineName;
            this.address = address;
        }

        public String getMachineName() {
            return machineName;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public boolean equals(Object o) {
            // Both the name and the address count, so the same name answering from two addresses
            // is two machines.
            return o instanceof MachineInfo m && m.machineName.equals(machineName) && m.address.equals(address);
        }

        @Override
        public int hashCode() {
            return machineName.hashCode() * 31 + address.hashCode();
        }
    }
}
