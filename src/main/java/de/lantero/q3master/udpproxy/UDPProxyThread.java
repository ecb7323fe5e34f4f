package de.lantero.q3master.udpproxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Category;

/**
 * Thread that proxies exactly one UDP port.
 */
public class UDPProxyThread extends Thread
{
    /** logger for this class */
    private static final Category CAT = Category.getInstance( "proxy" );
    /** detailed debug logger for this class */
    private static final Category CAT_DBG = Category.getInstance( UDPProxyThread.class );

    /** socket bound to the proxied port */
    private DatagramSocket _serverSocket = null;
    /** the address of the machine which data is coming from/to be sent to */
    private InetAddress _targetAddress = null;
    /** the port of the machine which data is coming from/to be sent to */
    private int _targetPort = 0;
    /** flag that is set when no more work must be done */
    private volatile boolean _stopped = false;
    /** last known port of the program running on this machine */
    private int _lastLocalPort = 0;

    /**
     * Creates the proxy thread.
     * @param targetIP the address of the machine which data is coming from/to be sent to.
     * @param localIP the local address to bind to (use null to bind to all addresses locally)
     * @param port the port to proxy
     * @throws java.net.SocketException if the port could not be bound
     * @throws java.net.UnknownHostException if an address could not be resolved
     */
    public UDPProxyThread( final String targetIP, final String localIP, final int port ) throws SocketException, UnknownHostException
    {
        super( "proxy_port_" + port );
        CAT_DBG.debug( "creating proxy thread for port " + port );
        // Daemon threads do not keep the JVM alive, so they cannot prevent shutdown even if
        // stopThread has no effect.
        setDaemon( true );

        if( null == localIP )
        {
            _serverSocket = new DatagramSocket( port );
        }else
        {
            _serverSocket = new DatagramSocket( port, InetAddress.getByName( localIP ) );
        }

        _targetAddress = InetAddress.getByName( targetIP );
        // The proxied port is used both for the local bind and as the target port, so traffic is
        // relayed port for port.
        _targetPort = port;

        // Until a local program has sent something, replies from the target go to localhost on the
        // proxied port itself.
        _lastLocalPort = port;

        _localAddress = InetAddress.getByName( "127.0.0.1" );
    }

    /**
     * Lets this thread stop marks it stopped. The actual stopping is handled by the inner run method.
     */
    public void stopThread()
    {
        CAT_DBG.debug( "stopping thread for port " + _targetPort );
        // Closing the socket ends a receive that is waiting, so the worker sees the flag at once.
        _stopped = true;
        _serverSocket.close();
    }

    /**
     * Main method of the Thread. Waits for UDP packets on the port and sends a UDP packets to the remote machine.
     * Vice versa, any packets coming from the remote machine will be sent to localhost:port as the source.
     */
    public void run()
    {
        CAT_DBG.debug( "starting thread for port " + _targetPort );

        try
        {
            while( !_stopped )
            {
                // listen for a packet
                byte[] data = new byte[65535];
                // The buffer of 65535 bytes holds any UDP payload. The address and port given here
                // are overwritten by receive.
                final DatagramPacket packet = new DatagramPacket( data, data.length, _targetAddress, _targetPort );
                try
                {
                    _serverSocket.receive( packet );
                }catch( final IOException e )
                {
                    // ignore receive errors and try again
                    continue;
                }
                CAT.debug( "" );
                CAT.debug( "received packet on port " + _targetPort + " from: " + packet.getAddress() + ":" + packet.getPort() );

                dumpPacket( packet );

                // Direction is decided by source address only: anything from the target's address
                // is sent to localhost, and anything else counts as local and goes to the target.
                if( packet.getAddress().equals( _targetAddress ) )
                {
                    // packet is from target server. Send to clients
                    CAT.debug( "packet is from target server" );
                    data = packet.getData();

                    // copy the received bytes of the packet
                    byte[] copy = new byte[packet.getLength()];
                    for( int i=0; i<copy.length; i++ )
                    {
                       copy[i] = data[i];
                    }

                    // The copy sends only the received bytes, not the whole 65535-byte buffer. The
                    // reply goes out from the proxied socket, so the local program sees this proxy
                    // as the sender.
                    DatagramPacket outPacket = new DatagramPacket( copy, copy.length, _localAddress, _lastLocalPort );
                    _serverSocket.send( outPacket );
                    CAT.debug( "sent packet packet to local server: " + _localAddress + ":" + _lastLocalPort );
                }
                else
                {
                    // packet is from local server. Send to target
                    CAT.debug( "packet is from local server" );

                    data = packet.getData();
                    // remember, which port the player is playing on
                    _lastLocalPort = packet.getPort();

                    byte[] copy = new byte[packet.getLength()];
                    for( int i=0; i<copy.length; i++ )
                    {
                       copy[i] = data[i];
                    }

                    DatagramPacket outPacket = new DatagramPacket( copy, copy.length, _targetAddress, _targetPort );
                    _serverSocket.send( outPacket );
                    CAT.debug( "sent packet packet to target server: " + _targetAddress + ":" + _targetPort );
                }

            }
        }catch( final IOException e )
        {
            e.printStackTrace();
        }finally
        {
            // The socket is closed on any IOException from send, which ends this thread for good;
            // receive errors are skipped instead.
            _serverSocket.disconnect();
            _serverSocket.close();
        }
    }

    private void dumpPacket( final DatagramPacket packet )
    {
        CAT.debug( "dumping packet data" );
        final byte[] data = packet.getData();

        final StringBuffer result = new StringBuffer();
        for( int i=0; i< packet.getLength(); i++ )
        {
            int c = data[i];
            dumpCharacter(c, i);
            // Bytes are signed, so values 128..255 arrive negative and are also shown as '?'.
            if( c < 32 ) c = '?';
            result.append( (char) c );
        }

        CAT.debug( "data=" + result.toString() );
    }

    private void dumpCharacter( final int c, final int pos )
    {
        String result = "" + pos + ": ";
        int ch = c;
        if( ch < 32 ) ch = '?';
        result += (char) ch;
        result += " / ";
        // For a negative byte such as -1, the shift keeps sign bits, but masking with 0xF still
        // gives the digits "FF", while the decimal part prints -1.
        final int high = ( c >> 4 ) & 0xF;
        result += HEXCHARS[high];
        final int low = c & 0xF;
        result += HEXCHARS[low];
        result += " / " + c;

        CAT.debug( result );
    }

    private InetAddress _localAddress;
    private final char[] HEXCHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
