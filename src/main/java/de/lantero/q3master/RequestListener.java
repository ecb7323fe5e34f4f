/*
 * Listens for UDP datagrams on the configured port. Each datagram is copied to its exact length
 * and handed to a new RequestHandler thread, which replies through the same socket. The 5-second
 * receive timeout lets the loop check the flag set by stopThread, and the socket is closed when
 * the loop ends or fails.
 */
package de.lantero.q3master;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.log4j.Category;

public class RequestListener extends Thread {
    private Category CAT = Category.getInstance(RequestListener.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.request");
    /**
     * volatile so the receive loop sees the flag that stopThread sets from another thread.
     */
    protected volatile boolean _stop = false;
    protected int _port = -1;
    protected ServerStateManager _statusHandler = null;
    private final char[] HEXCHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    public RequestListener(int port, ServerStateManager handler) {
        super("RequestListener_" + port);
        _port = port;
        _statusHandler = handler;
    }


    public void stopThread() {
        _stop = true;
    }


    public void run() {
        DatagramSocket serverSocket = null;

        try {
            serverSocket = new DatagramSocket(_port);
            // Without this timeout, receive would block until a packet arrived, and the stop flag
            // would only be checked after that.
            serverSocket.setSoTimeout(5000);

            while (!_stop) {
                try {
                    // A datagram longer than this 60000-byte buffer is truncated by receive.
                    byte[] data = new byte[60000];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    serverSocket.receive(packet);
                    CAT.debug("got request from " + packet.getAddress() + ":" + packet.getPort());

                    dumpPacket(packet);

                    // Each handler thread gets its own array holding only the received bytes.
                    byte[] result = new byte[packet.getLength()];
                    System.arraycopy(packet.getData(), 0, result, 0, result.length);

                    RequestHandler handler = new RequestHandler(result, packet.getAddress(), packet.getPort(), serverSocket, _statusHandler);
                    handler.start();
                } catch (InterruptedIOException iiex) {
                    // receive timeout, check the stop flag again
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            CAT.debug("finished main loop");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != serverSocket) {
                serverSocket.close();
            }
        }
    }


    private void dumpPacket(DatagramPacket packet) {
        CAT.debug("dumping packet data");

        byte[] data = packet.getData();
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < packet.getLength(); i++) {
            int c = data[i];

            // Control bytes are shown as '?', and because bytes are signed, so is every byte at or
            // above 0x80.
            if (c < 32) {
                c = '?';
            }

            result.append((char) c);
        }

        CAT.debug("data=" + result.toString());
    }


    /**
     * Logs one byte as a character, two hex digits and its decimal value; masking with 0xf keeps
     * both HEXCHARS indexes in 0..15, even for negative values.
     */
    private void dumpCharacter(int c, int pos) {
        String result = "" + pos + ": ";
        int ch = c;

        if (ch < 32) {
            ch = '?';
        }

        result += (char) ch + " / ";
        int high = ((c >> 4) & 0xf);
        result += "" + HEXCHARS[high];
        int low = (c & 0xf);
        result += "" + HEXCHARS[low];
        result += " / " + c;
        CAT.debug(result);
    }
}
