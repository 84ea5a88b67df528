// Stand-in for the NTP time server the app asks for the time (time.nist.gov, utils.TimeHelper): a UDP
// listener on 127.0.0.1 that answers each request as an NTP v3 server with the store's clock.
package stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

final class Ntp implements Runnable {
    /** Seconds from 1900 (NTP's epoch) to 1970. */
    private static final long EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final Store store;

    Ntp(Store store) throws IOException {
        this.store = store;
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        Thread thread = new Thread(this, "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(request, request.length);
                socket.receive(in);
                byte[] reply = new byte[48];
                reply[0] = 0x1C; // leap 0, version 3, mode 4 (server)
                reply[1] = 1; // stratum 1
                System.arraycopy(request, 40, reply, 24, 8); // originate = the client's transmit time
                long now = store.clock.millis();
                timestamp(reply, 32, now); // receive
                timestamp(reply, 40, now); // transmit
                socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void timestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + EPOCH_OFFSET;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
