/*
 * Performs one request-reply exchange with a server over TCP and applies the reply to shared
 * static fields on EnergyMgmt. sendTCPPacket opens a socket, sends the message as one line and
 * reads one line back. If that reply contains <OK>, it extracts a group address, a port and an ID
 * from tag-delimited fields, stores them, and clears EnergyMgmt.bTCPPending. Errors are logged
 * rather than thrown, and the result only reports whether a reply line arrived.
 */
package tortetro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class TCPClient
{
    /**
     * Returns true when a reply line was read, whether or not it held <OK>. Returns false when the
     * server closed the stream first, on any connection error, or on any parse failure, since
     * every exception is caught below.
     */
    public static boolean sendTCPPacket(String tcpAddress, String tcpMsg, int tcpPort)
    {
        Socket tcpSocket = null;
        PrintWriter tcpOut = null;
        BufferedReader tcpIn = null;
        String rcvData = "";
        String sTemp = "";
        int ptr1 = 0;
        int ptr2 = 0;
        boolean bConnSuccess = false;

//      Create Socket to the Server, create Input and Output channels, 
//      send a message to the Server and read its one-line reply.
//      Boolean flag is returned to indicate success of the Connection.
        try {
            tcpSocket = new Socket(tcpAddress, tcpPort);
            // Autoflush is on, so println pushes the message out before readLine blocks waiting
            // for the reply.
            tcpOut = new PrintWriter(tcpSocket.getOutputStream(), true);
            tcpIn = new BufferedReader(new InputStreamReader(tcpSocket.getInputStream()));

            tcpOut.println(tcpMsg);
            // Blocks until a full line arrives; null means the server closed the stream without
            // replying, which leaves the result false.
            rcvData = tcpIn.readLine();
            EnergyMgmt.syslog(""+new Date()+" Received Ack: "+rcvData);

            if (rcvData != null)
            {
                if (rcvData.indexOf("<OK>") != -1)
                {
                    ptr1 = rcvData.indexOf("<subnet>");
                    ptr2 = rcvData.indexOf("</>", ptr1);
                    // The offset 8 is the length of "<subnet>". Each value runs up to the next
                    // "</>" after its tag. Without the tag, the group stays as it was.
                    if (ptr1 != -1)
                    {
                        EnergyMgmt.MCastAddr = rcvData.substring(ptr1+8, ptr2);
                    }

                    // Port and ID are read without checking that their tags exist. If the text
                    // between a tag and its terminator is not a number, parseInt throws, the
                    // general catch logs it and the result is false, though MCastAddr may already
                    // be set. Example: in "<OK><pcPrt>5000</>", ptr1 is 4, the value starts at 11
                    // and ends at the "</>" at 15, giving "5000".
                    ptr1 = rcvData.indexOf("<pcPrt>");
                    ptr2 = rcvData.indexOf("</>", ptr1);
                    sTemp = rcvData.substring(ptr1+7, ptr2);
                    EnergyMgmt.MCastPort = Integer.parseInt(sTemp);

                    ptr1 = rcvData.indexOf("<ID>");
                    ptr2 = rcvData.indexOf("</>", ptr1);
                    sTemp = rcvData.substring(ptr1+4, ptr2);
                    EnergyMgmt.myID = Integer.parseInt(sTemp);
                    
                    EnergyMgmt.syslog(""+new Date()+" Received ID = "+EnergyMgmt.myID);

                    // Reached only after all three fields are stored, so a failed parse leaves the
                    // request marked pending.
                    EnergyMgmt.bTCPPending = false;
                }
                bConnSuccess = true;
            }
        } catch (ConnectException e) {
            EnergyMgmt.syslog("svEnergyMgmt: Unable to connect. ConnectException to "+tcpAddress);
        } catch (UnknownHostException e) {
            EnergyMgmt.syslog("svEnergyMgmt: Unable to connect. UnknownHostException to "+tcpAddress);
            System.err.println("Don't know about host: "+tcpAddress);
        } catch (IOException e) {
            EnergyMgmt.syslog("svEnergyMgmt: Unable to connect. IOException to "+tcpAddress);
            System.err.println("Couldn't get I/O for the connection to: "+tcpAddress);
        } catch (NullPointerException e) {
            EnergyMgmt.syslog("svEnergyMgmt: Unable to connect. NullPointerException to "+tcpAddress);
            System.err.println("NullPointerException for the connection to: "+tcpAddress);
        } catch (Exception e) {
            EnergyMgmt.syslog("svEnergyMgmt: Unable to connect. General Exception to "+tcpAddress);
            System.err.println("General Exception for the connection to: "+tcpAddress);
        }

        //close the channels and the socket
        try {
            // If the socket never opened, tcpOut is still null, so this throws
            // NullPointerException, which is logged below and skips the remaining closes.
            tcpOut.close();
            tcpIn.close();
            tcpSocket.close();
        } catch (NullPointerException e) {
            EnergyMgmt.syslog("svEnergyMgmt: NullPointerException trying to close TCPOut, In, and Socket.");
            System.err.println("svEnergyMgmt: NullPointerException trying to close TCPOut, In, and Socket.");
        } catch (IOException e) {
            EnergyMgmt.syslog("svEnergyMgmt: IOException trying to close TCPOut, In, and Socket.");
            System.err.println("svEnergyMgmt: IOException trying to close TCPOut, In, and Socket.");
        } catch (Exception e) {
            EnergyMgmt.syslog("svEnergyMgmt: General Exception trying to close TCPOut, In, and Socket.");
            System.err.println("svEnergyMgmt: General Exception trying to close TCPOut, In, and Socket.");
        }
        return bConnSuccess;
    }
}
