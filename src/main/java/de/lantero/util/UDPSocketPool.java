package de.lantero.util;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Pool of unconnected UDP sockets on ephemeral ports, shared by all threads.
 * A socket handed out by getSocket() belongs to its caller until it is given
 * back with freeSocket().
 */
public class UDPSocketPool
{
    private static Category CAT = Category.getInstance(UDPSocketPool.class.getName());

    /**
     * sockets given back and ready for reuse
     */
    private static ArrayList _freeSockets = new ArrayList();

    /**
     * Returns a socket given back earlier, else a new one. Returns null when
     * no new socket can be opened.
     */
    public static DatagramSocket getSocket()
    {
        synchronized (_freeSockets)
        {
            // A socket closed while it sat in the pool is dropped here and the next one is tried,
            // so a closed socket is never handed out.
            while (!_freeSockets.isEmpty())
            {
                // Taking from the end costs no shifting and hands out the socket given back last.
                DatagramSocket socket = (DatagramSocket) _freeSockets.remove(_freeSockets.size() - 1);

                if (!socket.isClosed())
                {
                    return socket;
                }
            }
        }

        // The new socket is opened after the lock is left, so other threads are not held up by it.
        try
        {
            return new DatagramSocket();
        }
        catch (SocketException ex)
        {
            CAT.error(ex);
            // Callers must check for null.
            return null;
        }
    }

    /**
     * Gives a socket back for reuse; null or closed sockets are dropped.
     */
    public static void freeSocket(DatagramSocket socket)
    {
        if ((null == socket) || socket.isClosed())
        {
            return;
        }

        synchronized (_freeSockets)
        {
            _freeSockets.add(socket);
        }
    }
}
