/*
 * Runs on a Windows or macOS PC as a background agent that shuts the machine down when told to
 * over the network. The constructor detects the OS and collects the local IP address, a derived
 * subnet, the host name and the MAC address. It registers them over TCP with the host given on the
 * command line, then starts a multicast listener and a TCP server bound to loopback only.
 * Multicast commands for this PC's zone bit schedule a launch of a separate UI jar, which may be
 * delayed. That UI reports the user's choice back over the loopback server, which then shuts down,
 * prompts again later or postpones. The threads coordinate through the static and instance flags
 * declared below.
 */
package tortetro;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnergyMgmt {

    /**
     * Set by the constructor and read by the TCP handler to pick the shutdown command; any other
     * value makes the handler throw instead of shutting down.
     */
    static int nSysOS = 0; //1: Windows, 3: Mac OS X

    /**
     * Destination for syslog(); main replaces it with the third command-line argument when one is
     * given, and a null or empty value limits logging to standard output.
     */
    static String SyslogAddr = "192.168.220.255"; //for broadcast 192.168.220.255
    
    /**
     * Most recent StartUI thread, kept so startUI() can cancel a launch that is still waiting
     * before it schedules a new one.
     */
    static StartUI startUIapp = null;

    private static final String WIN_OSNAME = "Windows";
    private static final String MACOSX_OSNAME = "Mac OS X";
    /**
     * Command whose output macOSXMacAddress() scans for the interface that carries the local
     * address.
     */
    private static final String MACOSX_MACADDR_EXEC = "ifconfig";

    /**
     * Registration target for sendPCInfo(), filled from args[0] and args[1] in main; while it is
     * empty, sendPCInfo() sends nothing and returns at once.
     */
    static String nNetlinx_IP = "";
    static int nTCPPort = 0;

    /**
     * Group address and port joined by MultiCastReceive.run().
     */
    static String MCastAddr = "";
    static int MCastPort = 12306;

    /**
     * Loopback port on which TCPCommServer accepts the UI app's reply.
     */
    int tcpServerPort = 12301;

    /**
     * Value the "type" tag must have for the multicast listener to process a message.
     */
    static int pcMsg = 0x1D; //29
    
    /**
     * Command codes compared against the "cmd" tag; processMessage uses updateMsg and shutdownMsg,
     * and it handles the delay codes 11 to 14 as literals.
     */
    static int updateMsg = 0;
    static int shutdownMsg = 1;
    static int hybernateMsg = 2;
    static int sleepMsg = 3;
    
    /**
     * Minutes StartUI waits before it launches the UI, where 0 means launch now. A nonzero value
     * also makes the TCP handler ignore an immediate shutdown reply and any further postponement.
     */
    static int nDelayTime = 0;
    
    String MyPCName = "";
    String MyMacAddress = "";
    String MyIPAddress = "";
    String mySubnet = "";
    /**
     * One-based zone number whose bit checkMsg() tests in the received zone bitmap.
     */
    static int myID = 0;
    /**
     * Ofst[i] equals 1 << i; checkMsg takes bitIndex modulo 8, so it reads only the first eight
     * masks.
     */
    int[] Ofst = {0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000};
    String rcvZns = "";
    int udpPort;
    int msgType = 0;
    int msgNum = 0;
    /**
     * mNum of the last message that was processed; a packet that repeats this number is skipped.
     */
    int prevMsg = 0;

    static int shutdownDelay = 60;
    static int sleepDelay = 3;
    static int resetDelay = 1;
    
    /**
     * processMessage keeps calling sendPCInfo() for as long as this stays true.
     */
    static boolean bTCPPending = true;
    /**
     * True while a TCP handler acts on a UI reply; the multicast listener drops zone commands
     * during that time.
     */
    boolean bAppActive = false;

    boolean bThreadActive = false;

    /**
     * Cleared by ShutdownThread; the multicast loop checks bUDPListening before each receive.
     */
    static boolean listening = true;
    static boolean bUDPListening = true;

    static boolean bPending = false;

    /**
     * Set once an immediate shutdown is under way; after that, the postponement branches in the
     * TCP handler do nothing.
     */
    static boolean bShutdownStarted = false;

    MultiCastReceive udpReceive;

    TCPCommServer tcpServer;

/********* End of Local Variables **************************************************************************************/
/********* Utility Functions ********************************************************************************************/
    public static void sendUDPPacket(String sendAddress, String Msg, int sPort) //send UDP packet.
    {
        // Opens a new socket for each packet, and try-with-resources closes it even when the send
        // fails.
        try (MulticastSocket ds = new MulticastSocket()) {
            // Broadcast is enabled so that a subnet broadcast address such as the default
            // SyslogAddr can be used as the destination.
            ds.setTimeToLive(16);
            ds.setBroadcast(true);
            
            InetAddress ia = InetAddress.getByName(sendAddress);
            // Create a new Datagram packet for sending the message
            byte[] data = Msg.getBytes();
            DatagramPacket dp = new DatagramPacket(data, data.length, ia, sPort);
            ds.send(dp);
        } catch (IOException e) {
            // If anything goes wrong, print an error message
            e.printStackTrace();
        }
    }

    /**
     * Sends each line to UDP port 514, the standard syslog port, when SyslogAddr is set, and
     * always echoes it to standard output as well.
     */
    public static void syslog(String msg) {
        if((EnergyMgmt.SyslogAddr != null) && (EnergyMgmt.SyslogAddr.length() > 0)) {
            sendUDPPacket(EnergyMgmt.SyslogAddr, "pcEnergyMgmt: " + msg, 514);
        }
        System.out.println("pcEnergyMgmt: " + msg);
    }
    
/********** End of Utility Functions ***********************************************************************************/

/********** TCP COMMUNICATION *******************************************************************************************/

    public class TCPCommServerThread extends Thread {

        private Socket socket = null;

        /**
         * Handles exactly one accepted connection; TCPCommServer starts a new instance for each
         * client.
         */
        public TCPCommServerThread(Socket socket) {
            super("TCPCommServerThread");
            this.socket = socket;
        }

        @Override
        public void run() {

            PrintWriter out = null;
            BufferedReader in = null;
            InetAddress dest = null;

            String inputLine = "";

            try {
                try {
                    out = new PrintWriter(socket.getOutputStream(), true);
                } catch (IOException e) {
                    syslog("TCPCommServer: getOutputStream failed.");
                }

                try {
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                } catch (IOException e) {
                    syslog("TCPCommServer: getInputStream failed.");
                }

                try {
                    // Reads only the first line, so the UI's whole reply must come before its
                    // first newline; null means the peer closed the connection without sending
                    // anything.
                    inputLine = in.readLine();
                    dest = socket.getInetAddress();
                    if (inputLine != null) {
                        // The reply is acknowledged before any branch runs, because some branches
                        // sleep for minutes before they finish.
                        out.println("OK\n");
                        
                        //-----------------------------------------
                        
                            bAppActive = true;

                            // The specific codes are tested before the bare "<resp>" catch-all,
                            // which would otherwise match every reply. For example, "<resp>5</>"
                            // matches none of the specific codes and takes the ten-minute branch.
                            if (inputLine.indexOf("<resp>-1</>") >= 0) {  // -1: TaskTimeout : start the thread again
                                bPending = true;
                            } else if (inputLine.indexOf("<resp>1</>") >= 0) {  //1: shutdown

                                // A nonzero nDelayTime means a postponement is already counting
                                // down, so the immediate shutdown request is dropped.
                                if (nDelayTime > 0) {
                                    syslog(" Recieved from UI App: " + inputLine + " Ignore. Delayed shutdown already received.");
                                } else {

                                    syslog(" Recieved from UI App: " + inputLine + " Shutdown now.");
                                    // The flag is set before the five-second pause, so replies
                                    // handled on other threads during the pause can no longer
                                    // postpone.
                                    bShutdownStarted = true;
                                    Thread.sleep(5000);
                                    if (nSysOS == 3) { //mac
                                        // On macOS the machine halts immediately; on Windows, -s
                                        // -t 10 shuts it down after a ten-second timer.
                                        Runtime.getRuntime().exec("shutdown -h now");
                                    } else if (nSysOS == 1) { //windows
                                        Runtime.getRuntime().exec("shutdown -s -t 10");
                                    } else {
                                        // Caught by the RuntimeException handler below, which only
                                        // logs it.
                                        throw new RuntimeException("Unsupported operating system.");
                                    }
                                }

                            } else if (inputLine.indexOf("<resp>2</>") >= 0) {  //2: show the UI app again in 3 minutes.
                                // Blocks this handler thread for 180,000 ms; the client has
                                // already been acknowledged, but the socket stays open until the
                                // wait ends.
                                Thread.sleep(3 * 60 * 1000); //3 minutes
                                // nDelayTime is left as it is, so if it is 0 the UI reappears as
                                // soon as the three-minute wait ends.
                                startUI();
                            } else if (inputLine.indexOf("<resp>3</>") >= 0) {  //3: delay for 1 minute.
                                // -- the app will re-appear in 1 minute.

                                if ((!bShutdownStarted) && (nDelayTime == 0)) {
                                    syslog(" Recieved from UI App: " + inputLine + " Delay shutdown for 1 minute.");
                                    nDelayTime = 1;   // 1 minute
                                    startUI();
                                }
                            } else if (inputLine.indexOf("<resp>") >= 0) {  //all other positive responses : delay 10 minutes

                                // Same guard as above. With nDelayTime set to 10, the new StartUI
                                // sleeps 600,000 ms before it launches the UI again.
                                if ((!bShutdownStarted) && (nDelayTime == 0)) {
                                    syslog(" Recieved from UI App: " + inputLine + " Delay shutdown for 10 minutes.");
                                    nDelayTime = 10;  // 10 minutes
                                    startUI();
                                }
                            }

                            bAppActive = false;

                        //-----------------------------------------
                    } else {
                        syslog(" inputLine was null. !!! Request was from: " + dest.getHostAddress());
                    }
                } catch (RuntimeException ex) {
                    syslog(" RuntimeException Error on Shutdown.");
                } catch (InterruptedException ex) {
                    syslog(" InterruptedException Error on Shutdown.");
                } catch (IOException e) {
                    syslog("TCPCommServer: IOException.");
                }
                // The streams are closed first and then the socket; a failure while closing
                // reaches the outer IOException handler.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                socket.close();

            } catch (IOException e) {
                syslog("TCPCommServer: IOError");
            }
            System.out.println(" End TCPCommServer Thread.");
        }
    }  //end of TCPCommServerThread

    /********************** Server *********************************************************************************/
    class TCPCommServer extends Thread { //Server Socket Thread 

        @Override
        public void run() {

            ServerSocket serverSocket = null;
            boolean listening = true;
            
            syslog("Server port is: " + tcpServerPort);

            try {
                // The backlog is 50, and the socket is bound to the loopback address, so only
                // processes on this PC can connect.
                serverSocket = new ServerSocket(tcpServerPort, 50, InetAddress.getLoopbackAddress()); //only the prompt app on this PC

                while (listening) {
                    try {
                        // A separate thread per connection keeps a handler that sleeps for minutes
                        // from holding up accept().
                        new TCPCommServerThread(serverSocket.accept()).start();
                    } catch (IOException e) {
                        syslog("TCPCommServer: Create TCPServer thread failed.");
                    }
                }

                try {
                    serverSocket.close();
                } catch (IOException e) {
                    syslog("TCPCommServer: serverSocket close error.");
                }
            } catch (IOException e) {
                syslog("TCPServer: Could not listen on TCP Port: " + tcpServerPort);
                e.printStackTrace();
            }
        }  //end run
    }

    /*********************** End of Server TCP *********************************************************************/
/********** END OF TCP COMMUNICATION *******************************************************************************/
    public static void startUIComm() {
        syslog("Begin startUI.");
        // The argument array goes to exec unsplit. The jar is resolved against the process's
        // working directory, and the call returns without waiting for the UI to exit.
        String[] args = new String[3];
            args[0] = "java";
            args[1] = "-jar";
            args[2] = "SvEnergyMgmtUI.jar";
        try {
            Runtime.getRuntime().exec(args);
        } catch (IOException ex) {
            syslog(" Error trying to fire UI App.");
        }
    }

    /**
     * Launches the UI once, after sleeping for nDelayTime minutes.
     */
    class StartUI extends Thread {

        @Override
        public void run() {
            // nDelayTime is read when the thread starts. For example, 15 makes it sleep 15 * 60 *
            // 1000 = 900,000 ms.
            if (nDelayTime > 0) {
                try {
                    Thread.sleep(nDelayTime * 60 * 1000); 
                    // Cleared before the launch, so replies to this prompt can start a new
                    // postponement.
                    nDelayTime = 0;
                    startUIComm();
                } catch (InterruptedException ex) {
                    // startUI() interrupts a waiting instance to replace it; the launch is then
                    // skipped and nDelayTime keeps its value.
                    syslog("Initial delay interrupted.");
                } catch (Exception e) {
                    syslog("General Exception on StartUI.");
                    e.printStackTrace();
                }
            } else {
                startUIComm();
            }
        }
    }

    /**
     * Keeps at most one pending launch. It interrupts the previous StartUI, spins until that
     * thread has ended, and only then starts a replacement that reads the current nDelayTime.
     */
    private void startUI() {
        try {
            if (startUIapp != null) {
                startUIapp.interrupt();
                while (startUIapp.isAlive()) {
                }
                startUIapp = null;
            }
            startUIapp = new StartUI();
            startUIapp.start();
        } catch (Exception e) {
            syslog("Error trying to interrupt and/or restart shutdown app.");
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the multicast commands; the caller sets nDelayTime before calling, so the
     * new StartUI picks it up.
     */
    protected void startupApp() {
        bThreadActive = true;
        bPending = true;
        startUI();
    }
    
    
/***********************************************************************************************************************/
/*******************    UDP Client Communication    ********************************************************************/

    private class MultiCastReceive extends Thread {

        public MultiCastReceive() {

        }

        /**
         * Bytes are two hex characters each, in string order, and the low bit of each byte is the
         * lowest zone in that byte. For example, myID 10 gives byteIndex 1, charIndex 2 and
         * bitIndex 1. With rcvZns "0002", characters 2 to 3 are "02", and 0x02 & Ofst[1] is
         * nonzero, so the result is true.
         */
        public boolean checkMsg(String rcvZns) { //check if current ZoneNumber is in the bitmap of receieved message
            boolean bFlag = false;

            int byteIndex = (myID - 1) / 8; // we are subtracting 1 from cuz the zones begin from 1, not 0.
            int charIndex = byteIndex * 2; //we are multiplying by 2 cuz each byte takes 2 characters in hex

            // A bitmap that is too short to reach this zone's byte counts as not addressed to this
            // PC.
            if (rcvZns.length() > charIndex) {
                String hexByte = rcvZns.substring(charIndex, charIndex + 2);  //get 2 characters which has the byte of the bit we are trying to check.

                int zoneByte = Integer.parseInt(hexByte, 16); //get the integer value of the 2 hex digits

                int bitIndex = (myID - 1) % 8;

                int myZne = zoneByte & Ofst[bitIndex];

                if (myZne != 0) {
                    bFlag = true;
                } else {
                    bFlag = false;
                }
            } else {
                syslog(" Not enough bits");
                bFlag = false;
            }

            return bFlag;
        }

/***********************************************************************************************************************/   
/***************************         Receieved Messages   *************************************/

        public void processMessage(String newMsg) {
            syslog("Begin: processMessage. Msg: " + newMsg);
            
            //check for commands.
            int cmdFlg = Utilities.parseIntegerTag(newMsg,"cmd", "</>" );
            
            // In every command branch the shutdown itself waits for the UI's reply. For example,
            // cmd 12 sets 30 minutes, so the UI appears after 1,800,000 ms, while shutdownMsg sets
            // 0 and prompts at once.
            if(cmdFlg == shutdownMsg) {
                syslog("Start shutdown process.");
                nDelayTime = 0;
                startupApp();
            } else if (cmdFlg == 11) {
                syslog("Delay shutdown for 15 mins.");
                nDelayTime = 15;
                startupApp();
            } else if (cmdFlg == 12) {
                syslog("Delay shutdown for 30 mins.");
                nDelayTime = 30;
                startupApp();
            } else if (cmdFlg == 13) {
                syslog("Delay shutdown for 60 mins.");
                nDelayTime = 60;
                startupApp();
            } else if (cmdFlg == 14) {
                syslog("Delay shutdown for 120 mins.");
                nDelayTime = 120;
                startupApp();
            } else if (cmdFlg == updateMsg) { //individual request
                
                // Each sendPCInfo() call itself retries every ten seconds until a send succeeds;
                // this loop then repeats the registration for as long as bTCPPending stays true.
                bTCPPending = true; //send PCInfo until bTCPPending is cleared.
                while(bTCPPending){
                    sendPCInfo();
                }
                
            }  //end commands
            
            syslog("End: processMessage.");
        }
/************************** End Of Receieved Msgs *******************************************************/      

/********************** UDP Communication ***********************************************************/
        @Override
        public void run() { //THREAD RUN
            try {
                 // Binds to MCastPort and joins the group named by MCastAddr; any IOException here
                 // or in the loop is logged and ends the listener.
                 MulticastSocket socket = new MulticastSocket(MCastPort);
                 InetAddress group = InetAddress.getByName(MCastAddr);
                 socket.joinGroup(group);
                 syslog(" Start listening for UDP. Host: " + group.getHostAddress());

                // A 512-byte buffer, reused for every receive; longer datagrams are cut to fit it.
                byte[] ary = new byte[512];
                DatagramPacket packet = new DatagramPacket(ary, ary.length);
                while (bUDPListening && !Thread.currentThread().isInterrupted()) {
                    socket.receive(packet);
                    // Decodes the bytes with the platform default charset, using only the length
                    // of the latest packet.
                    String rcvMsg = new String(packet.getData(), 0, packet.getLength());

                    // If this is a complete msg, check msgNum to avoide duplicate message processing.
                    if(rcvMsg.indexOf("\r") != -1) {
                        String msg;
                        int ptr;

                        // Only the text before the first carriage return is parsed, and a packet
                        // with no carriage return is ignored.
                        ptr = rcvMsg.indexOf("\r"); 
                        msg = rcvMsg.substring(0,ptr);

                        // mNum is parsed as hex and compared only with the single previous number,
                        // so a repeat is caught only when no other message came in between.
                        msgNum = Utilities.parseHexTag(msg,"mNum", "</>");

                        if(msgNum != prevMsg) {
                            syslog(" Received a msg: " + rcvMsg);

                            prevMsg = msgNum;

                            rcvZns = Utilities.parseStringTag(msg,"zns", "</>" );

                            boolean bZneFlag = checkMsg(rcvZns);

                            msgType = Utilities.parseHexTag(msg,"type", "</>");

                            //Process only PC messages for this zone while the UI app is not active.
                            if(!bAppActive && msgType == pcMsg && bZneFlag ) {  
                                // Runs on this listener thread, so a command that loops or blocks
                                // in processMessage also delays the next receive.
                                processMessage(msg);
                            }
                        }
                            
                        rcvMsg = rcvMsg.substring(ptr + 1);
                    } 
                    // Pauses 100 ms between packets; an interrupt during this pause ends the loop
                    // through the InterruptedException handler.
                    Thread.sleep(100);    
                }
                // The group is left and the socket closed only when the loop ends because
                // bUDPListening was cleared or the thread was interrupted.
                socket.leaveGroup(group);
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(EnergyMgmt.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                //Thread interrupted. We should exit.
            }
            
            // Wakes any thread that is waiting on this thread object's monitor once the listener
            // finishes.
            synchronized (this) {
                notify();
            }
        }
    }
/*********************************  Send PC Info *******************************************************/ 
    private void sendPCInfo() {
        // Tries again every ten seconds until TCPClient.sendTCPPacket reports success, so the
        // caller blocks until the registration has been delivered. An interrupt during the pause
        // is logged and the loop continues.
        boolean bDataSent = false;
        
        if((nNetlinx_IP != null) && (nNetlinx_IP.length() > 0)) {
            while(!bDataSent ) {
                String regMsg = "<ip>" + MyIPAddress + "</ip><reg><host>"+ MyPCName + "</host><mac>"+ MyMacAddress + "</mac></>";

                bDataSent = TCPClient.sendTCPPacket(nNetlinx_IP, regMsg, nTCPPort);

                if(bDataSent) {
                    syslog("Sent message to Netlinx.");
                } else {
                    syslog( "Failed connection to Netlinx to " + nNetlinx_IP);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(EnergyMgmt.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }      
            }
        }
    }
/********************** End of UDP Communication **************************************************/
    private static String macOSXMacAddress(String ifConfigOutput) throws ParseException {
        //TRYING to get the MAC address of the ifconfig command with the IP address of the local host. 
        String localHost = null;
        // The local host's address is the text that marks the right interface; failing to resolve
        // it becomes a ParseException at offset 0.
        try {
            localHost = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            throw new ParseException(ex.getMessage(),0);
        }
            
        // Remembers the most recent "ether " line and returns it as soon as a later "inet " line
        // contains the local address. This depends on ifconfig printing each interface's ether
        // line before its inet lines.
        StringTokenizer tokenizer = new StringTokenizer(ifConfigOutput,"\n");
        String lastMacAddress = null;
        while(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken().trim();
            syslog("Current line = " + line );
            if (line.indexOf("inet ") != -1) {
                syslog("IP Address = " +line );
                if ((lastMacAddress != null) && (line.indexOf(localHost) != -1)) {
                    syslog(" OK. Then the last mac address is mine.");
                    syslog(" Returned mac address: " + lastMacAddress );
                    return lastMacAddress;   
                }
            }
               
            if (line.indexOf("ether ") != -1 ){ //the ether line comes before the inet lines of its interface
                syslog(" Mac Address = " + line );
                int macAddressPosition = line.indexOf("ether ");
                // Takes the 17 characters after "ether ", the length of six colon-separated hex
                // pairs, for example aa:bb:cc:dd:ee:ff.
                lastMacAddress = line.substring(macAddressPosition+6, macAddressPosition+23);
            }
        }
        // Reached when no inet line with the local address follows an ether line; the whole
        // ifconfig output goes into the message.
        ParseException ex = new ParseException("cannot read MAC address from ["+ifConfigOutput+"]", 0);
        ex.printStackTrace();
        throw ex;
    }
    
    /**
     * Reads ifconfig's standard output byte by byte until end of stream, casting each byte to a
     * char, which holds for ASCII output, and does not wait for the process to exit.
     */
    private static String macOSXIfConfigCommand() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        Process p = runtime.exec(MACOSX_MACADDR_EXEC);
        InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
    
        StringBuilder buffer = new StringBuilder();
        for (;;) {
            int c = stdoutStream.read();
            if (c == -1) {
                break;
            }
            buffer.append((char) c);
        }
        String outputText = buffer.toString();
    
        stdoutStream.close();
    
        return outputText;
    }
        
/********************************  Setup my PC Info **************************************************/    
    private void getWinPCInfo() throws SocketException, ParseException, IOException {
        InetAddress addr;
        NetworkInterface ni ;
        
        try {
            // Turns each signed byte into 0 to 255; for example, -64 becomes 192. mySubnet repeats
            // every octet but the last and ends in "0", so a.b.c.d gives a.b.c.0.
            addr = InetAddress.getLocalHost();
            byte[] ipAddr = addr.getAddress();
            MyIPAddress = "";
            for (int i = 0; i < ipAddr.length; i++) {
                int octet = ipAddr[i];
                if (octet < 0) {
                    octet = 256 + octet;
                }
                MyIPAddress = MyIPAddress + String.format("%d", octet);
                if (i < ipAddr.length - 1) {
                    mySubnet = mySubnet + String.format("%d", octet) + ".";
                    MyIPAddress = MyIPAddress + ".";
                } else {
                    mySubnet = mySubnet + "0";
                }
            }

            MyPCName = addr.getHostName();

            // The MAC comes from the interface that owns the local address and is formatted as
            // dash-separated uppercase hex pairs; for example, bytes 0x0A and -1 give "0A-FF".
            ni = NetworkInterface.getByInetAddress(addr);
            byte[] mac = ni.getHardwareAddress();
            MyMacAddress = "";

            for (int i = 0; i < mac.length; i++) {
                int octet = mac[i];
                if (octet < 0) {
                    octet = 256 + octet;
                }
                MyMacAddress = MyMacAddress + String.format("%02X", octet);
                if (i < mac.length - 1) {
                    MyMacAddress = MyMacAddress + "-";
                }
            }
            
            syslog("WinX: My IP Address = " + MyIPAddress);
            syslog("WinX: My Subnet = " + mySubnet);
            syslog("WinX: My HostName = " + MyPCName);
            syslog("WinX: My Mac Address = " + MyMacAddress);
        } catch (UnknownHostException e) {
            throw e;
        }
    } 

    private void getMacOSXInfo() throws SocketException, ParseException, IOException {
        InetAddress addr;
 
        try {
            // Builds the IP address and subnet the same way as getWinPCInfo, but takes the MAC
            // from ifconfig output in colon-separated form.
            addr = InetAddress.getLocalHost();
            byte[] ipAddr = addr.getAddress();
            MyIPAddress = "";
            for (int i = 0; i < ipAddr.length; i++) {
                int octet = ipAddr[i];
                if (octet < 0) {
                    octet = 256 + octet;
                }
                MyIPAddress = MyIPAddress + String.format("%d", octet);
                if (i < ipAddr.length - 1) {
                    mySubnet = mySubnet + String.format("%d", octet) + ".";
                    MyIPAddress = MyIPAddress + ".";
                } else {
                    mySubnet = mySubnet + "0";
                }
            }
        
            MyPCName = addr.getHostName();
        
            MyMacAddress = macOSXMacAddress(macOSXIfConfigCommand());

            syslog("Mac: My IP Address = " + MyIPAddress);
            syslog("Mac: My Subnet = " + mySubnet);
            syslog("Mac: My HostName = " + MyPCName);
            syslog("Mac: My Mac Address = " + MyMacAddress);
        } catch (UnknownHostException e) {
            throw e;
        }
    }     

    /**
     * Registered in main as a JVM shutdown hook; when the JVM exits, it clears the listening flags
     * and logs the time.
     */
    private static class ShutdownThread extends Thread {

        public ShutdownThread() {
            super();
        }

        @Override
        public void run() {
            syslog("ShutdownHook triggered at " + new Date());
            listening = false;
            bUDPListening = false;
        }
    }

/********************** MAIN **********************************************************/    
    public static void main( String[] args) {
        syslog("started at " + new Date());
        
        try {
            // Expected arguments are the registration host, its TCP port and an optional syslog
            // address. Any failure here is swallowed, leaving the defaults, which means no
            // registration at all.
            nNetlinx_IP = args[0];
            nTCPPort = Integer.parseInt(args[1]);
            if (args.length >= 3) {
                SyslogAddr = args[2];
            }
        } catch (Exception e) {
        }

        try {
            // The constructor starts the listener threads and returns, and those threads keep the
            // JVM running after main ends.
            new EnergyMgmt();
        } catch (java.io.IOException ex) {
            Logger.getLogger(EnergyMgmt.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    /**
     * Works in a fixed order: OS detection, local info, a blocking registration, then the
     * multicast and TCP listeners. Any failure is rethrown as an IOException that carries only the
     * message.
     */
    public EnergyMgmt() throws IOException {
        
        boolean osSysOk = false;
        String os =  System.getProperty("os.name");
        
        try {
            if (os.startsWith(WIN_OSNAME)) { //windows
                nSysOS = 1;
                getWinPCInfo( );
                osSysOk = true;
            } else if (os.startsWith(MACOSX_OSNAME)) { //mac
                nSysOS = 3;
                getMacOSXInfo();
                osSysOk = true;
            } else { //any other OS
                throw new java.io.IOException("OS not supported : " + os);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new java.io.IOException(e.getMessage());
        }
                
        if(osSysOk) {
            // Blocks until the registration has been delivered, so neither listener starts before
            // then.
            sendPCInfo();
            
            syslog("Multicast Address: " + MCastAddr + "  Multicast Port: " + MCastPort);
            
            //start up udp listener to receive multicast messages  
            udpReceive = new MultiCastReceive();
            udpReceive.start();
            
            //start up tcp listener to receive commands from app
            tcpServer = new TCPCommServer();
            tcpServer.start();
        }
        
        

    }
}
