package tortetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The agent, started once on the PC stand-in (stubs/pc, through stubs/bin/java) with this test as
 * its controller and its syslog server. The tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnergyMgmtTest {

    /**
     * Filled by the controller thread with the first line of each registration connection; an
     * entry no test takes would be returned by the next poll.
     */
    static final BlockingQueue<String> registrations = new LinkedBlockingQueue<String>();
    /**
     * Relative to the working directory; test5 expects its first line to be the shutdown command.
     */
    static final File shutdownLog = new File("shutdown.log");
    static DatagramSocket syslogServer;

    @BeforeClass
    public static void startAgent() throws Exception {
        EnergyMgmt.SyslogAddr = "127.0.0.1";
        syslogServer = new DatagramSocket(514, InetAddress.getByName("127.0.0.1"));
        // Each receive in test2 waits at most 10 s before throwing SocketTimeoutException.
        syslogServer.setSoTimeout(10000);
        // Removed so that test5's existence checks see only what this run writes.
        shutdownLog.delete();

        // Port 0 takes any free port; the one chosen is passed to main as the controller port.
        final ServerSocket controller = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket socket = controller.accept();
                        registrations.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                        // This reply sets the group and port that command() sends to, and the ID
                        // that test3's zone fields are chosen against.
                        new PrintWriter(socket.getOutputStream(), true).println("<OK><subnet>239.255.1.1</><pcPrt>12306</><ID>3</>");
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
        answering.setDaemon(true);
        answering.start();

        // Poses as Mac OS X the way stubs/PcOs.java does: after the first socket and process.
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", "Mac OS X");
        EnergyMgmt.main(new String[] {"127.0.0.1", String.valueOf(controller.getLocalPort()), "127.0.0.1"});
    }

    /** The registration line of this PC with the given MAC. */
    static String registration(String mac) throws IOException {
        // The IP is fixed while the host name comes from this machine, so both must match what the
        // agent sends.
        return "<ip>10.9.0.2</ip><reg><host>" + InetAddress.getLocalHost().getHostName() + "</host><mac>" + mac + "</mac></>";
    }

    /** Sends a prompt answer as the prompt app does; returns the reply once it has been handled. */
    static String answer(int resp) throws IOException {
        Socket socket = new Socket("127.0.0.1", 12301);
        socket.setSoTimeout(15000);
        new PrintWriter(socket.getOutputStream(), true).println("<resp>" + resp + "</>");
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String reply = in.readLine();
        // Reading to end of stream waits until the agent closes the connection, at most 15 s per
        // read.
        while (in.readLine() != null) {
        }
        socket.close();
        return reply;
    }

    /** Sends a controller command to the agent's multicast group. */
    static void command(String mNum, String zones, String type, int cmd) throws IOException {
        byte[] data = ("<mNum>" + mNum + "</><zns>" + zones + "</><type>" + type + "</><cmd>" + cmd + "</>\r").getBytes();
        MulticastSocket socket = new MulticastSocket();
        socket.setTimeToLive(1);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.1.1"), 12306));
        socket.close();
    }

    /** Waits up to 15 s for the agent's delay to become minutes. */
    static void awaitDelay(int minutes) throws InterruptedException {
        // 150 checks 100 ms apart give the 15 s; the assert after the loop reports the last value
        // seen.
        for (int i = 0; i < 150 && EnergyMgmt.nDelayTime != minutes; i++) {
            Thread.sleep(100);
        }
        assertEquals(minutes, EnergyMgmt.nDelayTime);
    }

    @Test
    public void test1StartRegistersThisPc() throws Exception {
        // poll gives null after 10 s without a registration, which fails the comparison.
        assertEquals(registration("aa:bb:cc:dd:ee:ff"), registrations.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void test2SyslogSendsEachMessage() throws Exception {
        byte[] buf = new byte[512];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        String msg;
        do {
            // Skips earlier syslog messages until the one for the UDP listener arrives.
            syslogServer.receive(packet);
            msg = new String(packet.getData(), 0, packet.getLength());
        } while (!msg.startsWith("pcEnergyMgmt:  Start listening for UDP."));
        assertEquals("pcEnergyMgmt:  Start listening for UDP. Host: 239.255.1.1", msg);
    }

    @Test
    public void test3ControllerCommands() throws Exception {
        // Command 11 is expected to set the delay to 15 minutes.
        command("01", "04", "1D", 11);
        awaitDelay(15);

        command("01", "04", "1D", 12); // the same mNum
        command("02", "02", "1D", 12); // zones without this PC (ID 3)
        command("03", "04", "1E", 12); // not a PC message
        command("04", "04", "1D", 0);  // register again
        // Waiting for the registration that the last datagram asks for gives the three before it
        // time to be handled; none of them may change the delay.
        assertEquals(registration("aa:bb:cc:dd:ee:ff"), registrations.poll(10, TimeUnit.SECONDS));
        assertEquals(15, EnergyMgmt.nDelayTime);
    }

    @Test
    public void test4PromptFromCommand() throws Exception {
        File uiAnswer = new File("ui-answer");
        // The prompt app answers with the first line of this file in the working directory.
        FileWriter answer = new FileWriter(uiAnswer);
        answer.write("3\n");
        answer.close();

        // Command 1 is expected to bring up the prompt, whose answer 3 gives a delay of 1, as
        // test5 also checks.
        command("05", "04", "1D", 1);
        awaitDelay(1);
        // Without the file the prompt app answers -1.
        uiAnswer.delete();
    }

    @Test
    public void test5PromptAnswers() throws Exception {
        try {
            // The agent's answer port must refuse connections on the registered address.
            new Socket("10.9.0.2", 12301).close();
            fail("answers are taken from the network");
        } catch (ConnectException e) {
        }

        EnergyMgmt.nDelayTime = 0; // no delay pending
        // Answer 4 with no delay pending is expected to give 10 minutes.
        assertEquals("OK", answer(4));
        assertEquals(10, EnergyMgmt.nDelayTime);

        EnergyMgmt.nDelayTime = 0;
        assertEquals("OK", answer(3));
        assertEquals(1, EnergyMgmt.nDelayTime);

        // The delay of 1 left by answer 3 is still set, so answer 1 must not shut the PC down.
        assertEquals("OK", answer(1));
        assertFalse(shutdownLog.exists());

        EnergyMgmt.nDelayTime = 0; // as when the delay has run out
        // The shutdown.log check below depends on the stubs directory coming first on PATH.
        assertTrue("stubs/ is first on PATH", System.getenv("PATH").split(":")[0].endsWith("/stubs"));
        assertEquals("OK", answer(1));
        // Waits up to 10 s, 100 checks 100 ms apart, for the log to appear.
        for (int i = 0; i < 100 && !shutdownLog.exists(); i++) {
            Thread.sleep(100);
        }
        BufferedReader log = new BufferedReader(new FileReader(shutdownLog));
        assertEquals("shutdown -h now", log.readLine());
        log.close();
    }

    @Test
    public void test6OtherOsPoses() throws Exception {
        // Posing as Windows, a new agent registers again, with the MAC in upper case and dashes.
        System.setProperty("os.name", "Windows 10");
        new EnergyMgmt();
        assertEquals(registration("AA-BB-CC-DD-EE-FF"), registrations.poll(10, TimeUnit.SECONDS));

        System.setProperty("os.name", "Linux");
        // Any other OS name is expected to make the constructor throw an IOException naming it.
        try {
            new EnergyMgmt();
            fail("Linux was accepted");
        } catch (IOException e) {
            assertEquals("OS not supported : Linux", e.getMessage());
        }
    }
}
