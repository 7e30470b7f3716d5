/*
 * Checks TCPClient.sendTCPPacket against a local controller that answers one connection: the line
 * sent must arrive unchanged, and the reply decides what happens to the static EnergyMgmt fields
 * MCastAddr, MCastPort, myID and bTCPPending. setUp puts those fields back to known values before
 * each test because they are static and outlive it. An <OK> reply whose fields parse is expected
 * to clear bTCPPending and return true; a reply without <OK> also returns true but changes
 * nothing.
 */
package tortetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class TCPClientTest {

    static final String REG = "<ip>10.9.0.2</ip><reg><host>pc</host><mac>aa:bb:cc:dd:ee:ff</mac></>";

    /**
     * Holds the single line from the one connection each controller() call accepts; poll waits for
     * the server thread to add it.
     */
    final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);

    @Before
    public void setUp() {
        EnergyMgmt.SyslogAddr = "127.0.0.1";
        EnergyMgmt.MCastAddr = "";
        EnergyMgmt.MCastPort = 12306;
        EnergyMgmt.myID = 0;
        EnergyMgmt.bTCPPending = true;
    }

    /** Answers one connection on 127.0.0.1 with reply, and keeps the line it got. */
    int controller(final String reply) throws Exception {
        // Port 0 takes a free port; the socket listens as soon as it is built, so the port can be
        // returned before accept runs.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    received.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    new PrintWriter(socket.getOutputStream(), true).println(reply);
                    socket.close();
                    // The server closes after one connection, so each send needs its own
                    // controller() call.
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return server.getLocalPort();
    }

    static void assertRegistration(String mcastAddr, int mcastPort, int id, boolean pending) {
        assertEquals(mcastAddr, EnergyMgmt.MCastAddr);
        assertEquals(mcastPort, EnergyMgmt.MCastPort);
        assertEquals(id, EnergyMgmt.myID);
        assertEquals(pending, EnergyMgmt.bTCPPending);
    }

    @Test
    public void okReplySetsMulticastGroupAndId() throws Exception {
        int port = controller("<OK><subnet>239.255.1.1</><pcPrt>12307</><ID>3</>");

        assertTrue(TCPClient.sendTCPPacket("127.0.0.1", REG, port));
        assertEquals(REG, received.poll(5, TimeUnit.SECONDS));
        assertRegistration("239.255.1.1", 12307, 3, false);

        // This reply has no subnet, so the group from the first reply must stay.
        port = controller("<OK><pcPrt>5000</><ID>4</>"); // no group: it stays
        assertTrue(TCPClient.sendTCPPacket("127.0.0.1", REG, port));
        assertRegistration("239.255.1.1", 5000, 4, false);
    }

    @Test
    public void replyWithoutOkChangesNothing() throws Exception {
        int port = controller("<ERR>");

        assertTrue(TCPClient.sendTCPPacket("127.0.0.1", REG, port));
        assertRegistration("", 12306, 0, true);
    }

    @Test
    public void badFieldLeavesRegistrationPending() throws Exception {
        int port = controller("<OK><subnet>239.255.1.1</><pcPrt>x</><ID>3</>");

        assertFalse(TCPClient.sendTCPPacket("127.0.0.1", REG, port));
        // The bad port is expected to stop the update after the group: port and ID keep their old
        // values.
        assertRegistration("239.255.1.1", 12306, 0, true);
    }

    @Test
    public void noControllerReturnsFalse() throws Exception {
        // A port just closed is expected to refuse the connection, making sendTCPPacket return
        // false.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();

        assertFalse(TCPClient.sendTCPPacket("127.0.0.1", REG, closed.getLocalPort()));
    }
}
