/*
 * Builds the parts of a server-list reply for protocol 4.3: a fixed header, one 7-byte block per
 * server, and a footer. Each part is returned separately. getBytesPerBlock and
 * getMaxBlocksPerResponse let a caller decide how many blocks fit into one packet.
 */
package de.lantero.q3master.handler.serverquery;

import de.lantero.q3master.ProtocolVersionHandler;
import de.lantero.q3master.ServerData;

import org.apache.log4j.Category;

//
// Der 4.3-Protokollhandler.
//
public class Protocol43Handler implements ProtocolVersionHandler
{
    private Category CAT = Category.getInstance(Protocol43Handler.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.protocol");

    // Header und Tail eines 4.3-Protokollpakets
    protected static final byte[] RSP_HDR = new byte[] {-1, -1, -1, -1, 103, 101, 116, 115, 101, 114, 118, 101, 114, 115, 82, 101, 115, 112, 111, 110, 115, 101};
    /**
     * The footer starts with the same byte 92 that opens each server block.
     */
    protected static final byte[] RSP_EOT = new byte[] {92, 0};

    // Default-Konstruktor
    public Protocol43Handler()
    {
    }

    /**
     * Returns one array per server rather than one joined buffer, so an empty input gives an empty
     * outer array.
     */
    public byte[][] createResponse(ServerData[] servers)
    {
        // 2 Teile:
        //  +Insgesamt soviele Server
        //  +Jedes Array ist eben ein Block a 7 Bytes
        byte[][] responses = new byte[servers.length][];

        for (int serverNum = 0; serverNum < servers.length; serverNum++)
        {
            responses[serverNum] = createResponse(servers[serverNum]);
        }

        return responses;
    }

    protected byte[] createResponse(ServerData server)
    {
        int responseLength = 7;

        byte[] response = new byte[responseLength];

        // Each block is the byte 92, then the four address bytes, then the port in big-endian
        // order. For example, port 27960 gives 109 (27960 >> 8) and 56 (27960 & 255).
        response[0] = 92;
        response[1] = server._serverAddress.getAddress()[0];
        response[2] = server._serverAddress.getAddress()[1];
        response[3] = server._serverAddress.getAddress()[2];
        response[4] = server._serverAddress.getAddress()[3];
        response[5] = (byte) (server._serverPort >> 8);
        response[6] = (byte) (server._serverPort & 255);

        return(response);
    }

    public byte[] createResponseHeader()
    {
        return RSP_HDR;
    }

    public byte[] createResponseFooter()
    {
        return RSP_EOT;
    }

    public int getBytesPerBlock()
    {
        return 7;
    }

    public int getMaxBlocksPerResponse()
    {
        // A full reply holds 700 block bytes, plus the 22-byte header and the 2-byte footer.
        return 100;
    }
}
