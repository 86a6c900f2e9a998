package com.dallenix.util.telnet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Raw byte I/O over one socket. A debug level above 0 logs connect, disconnect and status; above 1
 * it also logs every send and receive.
 */
public class TelnetCore {

    private static int debug = 5;

    private Socket socket;
    private BufferedInputStream is;
    private BufferedOutputStream os;



    /**
     *  Return the number of bytes available for receiving.
     */
    public int available() throws IOException {
        return is.available();
    }

    /**
     *  Establish a connection using the standard telnet port (23).
     *
     *  @param host Host name or address.
     */
    public void connect(String host) throws IOException {
        connect(host, 23);
    }

    /**
     *  Establish a connection.
     *
     *  @param host Host name or address.
     *  @param port TCP port number.
     */
    public void connect(String host, int port) throws IOException {
        if (debug > 0) System.out.println("Telnet.connect(" + host + "," + port + ")");

        // is and os stay null until connect runs, so every other method except disconnect needs a
        // prior connect.
        socket = new Socket(host, port);
        is = new BufferedInputStream(socket.getInputStream());
        os = new BufferedOutputStream(socket.getOutputStream());

    }

    /**
     *  Close the telnet connection to the server.
     */
    public void disconnect() throws IOException {
        if (debug > 0) System.out.println("TelnetCore.disconnect()");
        // Does nothing if connect never ran.
        if (socket != null) socket.close();
    }

    /**
     *  Hook for notification of status messages.
     *
     *  @param a Status messages.
     */
    public Object notifyStatus(Vector a) {
        if (debug > 0) System.out.println("TelnetCore.notifyStatus(" + a + ")");
        return null;
    }

    /**
     *  Receive the bytes currently available on the telnet connection.
     *
     *  @return The bytes read.
     */
    public byte[] receive() throws IOException {
        // Sized to the bytes available right now; when none are, it blocks for one byte, so the end
        // of the stream is seen.
        int avail = is.available();
        byte[] buffer = new byte[avail > 0 ? avail : 1];
        int n = is.read(buffer);
        if (n < 0) throw new IOException("Connection closed.");
        if (n > 0 && debug > 1) System.out.println("TelnetCore.receive(): read bytes: " + n);
        return buffer;
    }

    /**
     *  Send a character to the telnet connection.
     */
    public void send(byte c) throws IOException {
        if (debug > 1)
        {
            System.out.println("TelnetCore.send(" +c + ")");
        }
        os.write(c);
        // Flushed at once so the byte leaves now and is not held in the buffer.
        os.flush();
    }

    /**
     *  Send characters to the telnet connection.
     */
    public void send(byte[] s, int n) throws IOException {

        if (debug > 1) {System.out.println("TelnetCore.send(" +s + ")"); }

        // Only the first n bytes of s are written.
        os.write(s, 0, n);
        os.flush();
    }

    public String toString() {
        return "$Id: TelnetCore.java,v 1.2 2001/03/07 00:53:48 cvsadm Exp $";
    }

}
