/*
 * Contract for building getservers responses as byte blocks with a header and footer.
 */
package de.lantero.q3master;

public interface ProtocolVersionHandler {

  static final String RSP_STR_GETSERVERS = "getserversResponse";
  byte[][] createResponse(ServerData[] serverDatas);
  byte[] createResponseHeader();
  byte[] createResponseFooter();
  int getBytesPerBlock();
  int getMaxBlocksPerResponse();

}
