package de.lantero.q3master.udpproxy;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import jcmdline.CmdLineHandler;
import jcmdline.HelpCmdLineHandler;
import jcmdline.IntParam;
import jcmdline.Parameter;
import jcmdline.PosixCmdLineParser;
import jcmdline.StringParam;
import jcmdline.VersionCmdLineHandler;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.TTCCLayout;

/**
 * UDP Proxy that is able to proxy multiple UDP ports to a single target machine.
 * In constrast to other proxies, this one replaces the source address with its own address.
 *
 * <p>A debug log file is written to the current directory and called "udpproxy.log".</p>
 */
public class UDPProxy
{
    /** logger for this class */
    private static final Category CAT = Category.getInstance( "main" );
    /** detailed debug logger for this class */
    private static final Category CAT_DBG = Category.getInstance( UDPProxy.class );

    /** the version string for this program */
    private static final String VERSION = "1.0";

    /** array of UDPProxyThread's. One entry for each port. */
    private UDPProxyThread[] _threads = null;

    /**
     * Application starting point
     * @param args command line arguments
     */
    public static void main( final String[] args )
    {
        try
        {
            BasicConfigurator.configure();

            final Appender app = new FileAppender( new TTCCLayout(), "udpproxy.log" );
            // The file appender is added after the console setup, so debug output goes both to the
            // console and to udpproxy.log in the working directory.
            BasicConfigurator.configure( app );

            readParameters( args );
        } catch( final IOException e )
        {
            e.printStackTrace();
        }
    }

    private static void readParameters( final String[] args )
    {
        final String helpText = "help";

        final StringParam targetIPParam = new StringParam( "targetIP", "IP Address of the target server", false );
        final StringParam localIPParam = new StringParam( "localIP", "local IP Address to bind to", true );
        final IntParam portParam = new IntParam( "port", "port to proxy", 1, 65535, true );
        final StringParam portsParam = new StringParam( "ports", "port range to proxy", true );

        // create parser
        final CmdLineHandler cl =
                new VersionCmdLineHandler( "V " + VERSION,
                new HelpCmdLineHandler( helpText, "udpproxy", "proxy one or multiple UDP ports to a target server, generating a debug log",
                    new Parameter[]{
                    targetIPParam, localIPParam, portParam, portsParam
                }, new Parameter[0], new PosixCmdLineParser() ) );

        cl.parse( args );

        String targetAddress = null;
        String localAddress = null;
        int[] ports = null;

        if( localIPParam.isSet() )
        {
            localAddress = localIPParam.getValue();
        }
        targetAddress = targetIPParam.getValue();

        // Exactly one of -port and -ports is accepted; giving both or neither ends with a usage
        // error before any socket is bound.
        if( ( portParam.isSet() && portsParam.isSet() ) || ( !portParam.isSet() && !portsParam.isSet() ) )
        {
            cl.exitUsageError( "exactly one of the options '-port' and '-ports' must be given" );
        }

        if( portParam.isSet() )
        {
            // we got a single port to proxy
            ports = new int[1];
            // The parser has already checked the range 1..65535, so this parse of the single port
            // does not fail on a bad number.
            ports[0] = Integer.parseInt( portParam.getValue() );
        }
        else
        {
            // we got a range of ports and/or some ports
            ports = readPortsParameter( portsParam.getValue(), cl );
        }
        
        try
        {
            final UDPProxy proxy = new UDPProxy( targetAddress, localAddress, ports );
            proxy.run();
        } catch( final Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Parses a colon-separated list where each entry is a port, "-N" (1..N), "N-" (N..65535) or
     * "N-M". For example "27960:27965-27967" yields 27960, 27965, 27966, 27967. Duplicates are
     * kept, so an overlapping list later makes a second bind on the same port fail.
     */
    private static int[] readPortsParameter( String ports, final CmdLineHandler cl )
    {
        Vector v = new Vector();
        int pos;
        do
        {
            // Each pass cuts off the text before the first colon; the loop ends on the pass that
            // finds no colon, so the last entry is still handled.
            pos = ports.indexOf( ':' );
            String currentPort = ports;
        if( -1 != pos )
        {
            currentPort = ports.substring(0, pos);
            ports = ports.substring(pos+1);
        }
        try
        {
            final int dashPos = currentPort.indexOf( '-' );
            if( -1 == dashPos )
            {
                // A single port is only checked against zero; values above 65535 or negative ones
                // pass here and fail later when the socket is bound.
                final int port = Integer.parseInt( currentPort );
                if( 0 == port ) cl.exitUsageError( "invalid port: 0 is not allowed!" );
                v.addElement( new Integer( port ) );
            }
            else if( 0 == dashPos )
            {
                currentPort = currentPort.substring( 1 );
                final int port = Integer.parseInt( currentPort );
                if( 0 == port ) cl.exitUsageError( "invalid port: 0 is not allowed!" );
                if( port > 65535 ) cl.exitUsageError( "invalid port: must be lower than 65536!" );
                for( int i = 1; i <= port; i++ )
                {
                    v.addElement( new Integer( i ) );
                }
            }
            else if( ( currentPort.length() - 1 ) == dashPos )
            {
                // open range: from the given port up to the highest port
                final int port = Integer.parseInt( currentPort.substring( 0, dashPos ) );
                if( 0 == port ) cl.exitUsageError( "invalid port: 0 is not allowed!" );
                // An open range up to 65535 can add tens of thousands of ports, each getting its
                // own thread and socket.
                for( int i = port; i <= 65535; i++ )
                {
                    v.addElement( new Integer( i ) );
                }
            }
            else
            {
                final String firstPortStr = currentPort.substring( 0, dashPos );
                final String lastPortStr = currentPort.substring( dashPos + 1 );

                final int firstPort = Integer.parseInt( firstPortStr );
                final int lastPort = Integer.parseInt( lastPortStr );
                // A range must rise strictly, so "5-5" is rejected; use a single port instead.
                if( lastPort <= firstPort ) cl.exitUsageError( "ports: range must be in correct order!" );
                if( 0 == firstPort ) cl.exitUsageError( "invalid port: 0 is not allowed!" );
                if( lastPort > 65535 ) cl.exitUsageError( "invalid port: must be lower than 65536!" );
                for( int i = firstPort; i <= lastPort; i++ )
                {
                    v.addElement( new Integer( i ) );
                }
            }
        }catch( final NumberFormatException e )
        {
            // Any entry whose parts are not whole numbers, including an empty entry from "::" or a
            // trailing colon, ends the program with a usage error.
            cl.exitUsageError( "ports: invalid number given (" + currentPort + ")" );
        }
        } while(-1 != pos);

        final int[] result = new int[v.size()];
        for( int i=0; i<v.size(); i++ )
        {
            final Integer port = (Integer) v.elementAt( i );
            result[i] = port.intValue();
        }
        return result;
    }

    /**
     * Creates and configures the UDPProxy.
     * @param targetAddress IP-Address of the machine to proxy to. Both UDP packets from the {localAddress}:{port}
     *             as well as packets coming from the machine and addressed to {localAddress}:{port} will be forwarded.
     * @param localAddress IP Address to bind to, or null to bind to all local addresses.
     * @param ports Array of UDP port numbers to proxy
     * @throws SocketException if a port could not be bound
     * @throws UnknownHostException if an address could not be resolved
     */
    public UDPProxy( final String targetAddress, final String localAddress, final int[] ports ) throws SocketException, UnknownHostException
    {
        // All sockets are bound here before any thread starts, so one port that cannot be bound
        // stops the whole proxy before it forwards anything.
        _threads = new UDPProxyThread[ports.length];
        for( int i=0; i<ports.length; i++ )
        {
            _threads[i] = new UDPProxyThread( targetAddress, localAddress, ports[i] );
        }
    }

    /**
     * Main method that starts all Threads and then blocks until interrupted.
     */
    protected void run()
    {
        // The hook is registered before the threads start so that Ctrl-C or a normal JVM exit asks
        // every worker to stop.
        Runtime.getRuntime().addShutdownHook( new ShutdownThread( this ) );

        UDPProxyThread thread;
        for( int i=0; i<_threads.length; i++ )
        {
            thread = _threads[i];
            thread.start();
        }

        // wait for threads to finish, which they won't.
        synchronized( this )
        {
            try
            {
                // Nothing calls notify on this object, so the main thread waits here until the JVM
                // shuts down.
                this.wait();
            } catch( final InterruptedException ex )
            {
            }
        }
    }

    /**
     * A thread that kills the other threads.
     */
    private static class ShutdownThread extends Thread
    {
        /** reference to the UDPProxy to kill the threads of */
        private final UDPProxy owner;

        /**
         * Creates a ShutDown Thread. Call is done normally by creating an instance of this class passing "this" to the constructor.
         * @param owner the instance to kill the threads of.
         */
        private ShutdownThread( final UDPProxy owner )
        {
            this.owner = owner;
        }

        public void run()
        {
            CAT_DBG.debug( "killing all threads" );
            for( int i=0; i<owner._threads.length; i++ )
            {
                final UDPProxyThread thread = owner._threads[i];
                // stopThread closes the socket, so a thread blocked in receive ends at once; the
                // two-second join keeps shutdown from hanging on any other thread.
                thread.stopThread();
                try
                {
                    thread.join( 2000 );
                } catch( final InterruptedException ex )
                {
                }
            }
        }
    }
}
