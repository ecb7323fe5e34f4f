package de.lantero.q3master;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Singleton class holding the runtime configuration.
 * Configuration data is read from a properties file
 * by readConfigFile().
 * Holds defaults that are overridden only by keys present in the file passed to readConfigFile.
 */
public class Configuration {

  private Category CAT = Category.getInstance(Configuration.class.getName());
  private Category LOG_CAT = Category.getInstance("q3master.config");

  private static Configuration _instance = new Configuration();

  private String _log4jConfigFile = "cfg/q3master.lcf";
  /**
   * port of UDP listener
   */
  private int _listenPort = 27950;
  /**
   * number of milliseconds after which the entry of
   * a server will be removed from the list
   */
  private int _serverTimeout = 660000;
  /**
   * number of miliseconds or timeout in case we do an
   * active query for the status
   */
  private int _serverQueryTimeout = 2000;
  /**
   * number of tries for active queries
   */
  private int _serverQueryTries = 3;
  /**
   * <code>true</code> to supply a server list only for the
   * protocol number requested
   */
  private boolean _filterProtocol = true;

  /**
   * <code>true</code> to supply only servers with free
   * slots in the list, <code>false</code> to include
   * all servers
   */
  private boolean _filterFull = true;

  /**
   * <code>true</code> to supply only servers with free
   * at least a client in the list, <code>false</code> to include
   * all servers
   */
  private boolean _filterEmpty = true;

  /*
   * Broadcast addresses
   */
  private String[] _broadcastAddresses = null;

  /**
   * The file value is in seconds, so 120 becomes 120000 ms.
   */
  protected int _broadcastInterval = 120000; //ms = 2min

  /*
   * master servers to register with
   */
  protected String[] _broadcastMaster = null;

  /**
   * mapping of protocol numbers (as <code>String</code>) and
   * handler classes to handle status queries
   */
  protected Map _serverQueryHandlers = new HashMap();

  /**
   * mapping of heartbeat types (as <code>String</code>) and
   * handler classes to handle heartbeat messages
   */
  protected Map _heartbeatHandlers = new HashMap();
  
  /**
   * Property key for adding handlers for the heartbeat type
   */
  private static final String PROPNAME_HANDLER_HEARTBEAT = "handler.heartbeat.";

  /**
   * Property key for adding handlers for the protocol
   */
  private static final String PROPNAME_HANDLER_SERVERQUERY = "handler.protocol.";
  
  public int getListenPort() {
    return _listenPort;
  }

  public int getServerTimeout() {
    return _serverTimeout;
  }

  public int getServerQueryTimeout() {
    return _serverQueryTimeout;
  }

  public int getServerQueryTries() {
    return _serverQueryTries;
  }

  public String getLog4jConfigFile() {
    return _log4jConfigFile;
  }

  public boolean filterProtocol() {
    return _filterProtocol;
  }

  public boolean filterFull() {
    return _filterFull;
  }

  public boolean filterEmpty() {
    return _filterEmpty;
  }

  public String[] getBroadcastAddresses(){
    return _broadcastAddresses;
  }

  public int getBroadcastInterval(){
    return _broadcastInterval;
  }

  public String[] getBroadcastMaster(){
    return _broadcastMaster;
  }


  public static Configuration getInstance() {
    return _instance;
  }

  /**
   * Returns a mapping of protocol numbers (as <code>String</code>) and
   * handler classes used by {@link ProtocolVersionHandlerFactory} to handle
   * status queries
   *
   * @return <code>Map</code> containing pairs of protocol
   *   number as String as key and the name of the class
   *   to handle the status query for this protocol
   */
  public Map getServerQueryHandlers() {
    return _serverQueryHandlers;
  }

  /**
   * Returns a mapping of heartbeat messages (as <code>String</code>) and
   * handler classes to handle heartbeats.
   *
   * @return <code>Map</code> containing pairs of heartbeat
   *   type as String as key and the name of the class
   *   to handle the heartbeat packet for this type
   */
  public Map getHeartbeatHandlers() {
    return _heartbeatHandlers;
  }

  /**
   * Reads the properties file and overrides only the keys present. Any failure, such as a missing
   * file, prints a stack trace and leaves the remaining defaults untouched.
   */
  public void readConfigFile(String fName) {
    try {
      Properties props = new Properties();
      try (FileInputStream in = new FileInputStream(fName)) {
        props.load(in);
      }

      /*
			 * Loadup Broadcast
			 */
      if (props.containsKey("server.timeout")) {
        // Minutes to ms: 11 gives 11 * 1000 * 60 = 660000. A value that cannot be parsed gives -1,
        // so -60000.
        _serverTimeout = getIntValue(props, "server.timeout") * 1000 * 60; //calc in minutes
      }
      if (props.containsKey("serverquery.timeout")) {
        // Seconds to ms: 2 gives 2000.
        _serverQueryTimeout = getIntValue(props, "serverquery.timeout") * 1000;
      }
      if (props.containsKey("server.broadcast.interval")) {
        _broadcastInterval = getIntValue(props, "server.broadcast.interval") * 1000;
      }
      if (props.containsKey("server.broadcast.addresses")) {

        // Entries may be separated by spaces, commas or semicolons. An empty value yields an empty
        // array, not null, so the broadcast thread still starts.
        StringTokenizer st = new StringTokenizer(props.getProperty("server.broadcast.addresses"), " ,;");
        Vector v = new Vector();
        String s = null;
        while (st.hasMoreElements()) {
          s = (String) st.nextElement();
          v.addElement(s);
        }
        _broadcastAddresses = new String[v.size()];
        v.copyInto(_broadcastAddresses);
      }
      
      if (props.containsKey("register.master")) {

        StringTokenizer st = new StringTokenizer(props.getProperty("register.master"), " ,;");
        Vector v = new Vector();
        String s = null;
        while (st.hasMoreElements()) {
          s = (String) st.nextElement();
          v.addElement(s);
        }
        _broadcastMaster = new String[v.size()];
        v.copyInto(_broadcastMaster);
      }

      /*
			 * Loadup general
			 */
      if (props.containsKey("serverquery.tries")) {
        _serverQueryTries = getIntValue(props, "serverquery.tries");
      }
      if (props.containsKey("listen.port")) {
        _listenPort = getIntValue(props, "listen.port");
      }
      if (props.containsKey("filter.protocol")) {
        _filterProtocol = getBooleanValue(props, "filter.protocol");
      }
      if (props.containsKey("filter.full")) {
        _filterFull = getBooleanValue(props, "filter.full");
      }
      if (props.containsKey("filter.empty")) {
        _filterEmpty = getBooleanValue(props, "filter.empty");
      }
      if (props.containsKey("log.log4j.configfile")) {
        _log4jConfigFile = props.getProperty("log.log4j.configfile");
      }

      Enumeration propNames = props.propertyNames();
      while (propNames.hasMoreElements()) {
        String name = (String) propNames.nextElement();
        if (name.startsWith(PROPNAME_HANDLER_SERVERQUERY)) {
          // For example, "handler.protocol.68=x.Y" maps key "68" to class "x.Y". Later,
          // ProtocolVersionHandlerFactory.configure turns the key into an Integer.
          String prot = name.substring(PROPNAME_HANDLER_SERVERQUERY.length());
          String handler = props.getProperty(name);
          _serverQueryHandlers.put(prot, handler);
        }
      }

      propNames = props.propertyNames();
      while (propNames.hasMoreElements()) {
        String name = (String) propNames.nextElement();
        if (name.startsWith(PROPNAME_HANDLER_HEARTBEAT)) {
          // For example, "handler.heartbeat.foo=x.Y" maps heartbeat type "foo" to class "x.Y".
          String prot = name.substring(PROPNAME_HANDLER_HEARTBEAT.length());
          String handler = props.getProperty(name);
          _heartbeatHandlers.put(prot, handler);
        }
      }


    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void dumpConfig() {
    CAT.debug("server.timeout=" + _serverTimeout);
    CAT.debug("serverquery.timeout=" + _serverQueryTimeout);
    CAT.debug("serverquery.tries=" + _serverQueryTries);
    CAT.debug("listen.port=" + _listenPort);
    CAT.debug("filter.protocol=" + _filterProtocol);
    CAT.debug("filter.full=" + _filterFull);
    CAT.debug("filter.empty=" + _filterEmpty);
    CAT.debug("log.log4j.configfile=" + _log4jConfigFile);

    CAT.debug("server.broadcast.interval=" + _broadcastInterval);
    CAT.debug("server.broadcast.addresses");
    if (null!=_broadcastAddresses) {
      for (int i = 0; i < _broadcastAddresses.length; i++) {
        CAT.debug("    address=" + _broadcastAddresses[i]);
      }
    }
    
    CAT.debug("register.master");
    if (null!=_broadcastMaster) {
      for (int i = 0; i < _broadcastMaster.length; i++) {
        CAT.debug("    address=" + _broadcastMaster[i]);
      }
    }
    
    if (null != _serverQueryHandlers && !_serverQueryHandlers.isEmpty()) {
      CAT.debug("additional server query handlers");
      for (Iterator prots = _serverQueryHandlers.keySet().iterator();
           prots.hasNext();) {
        String prot = (String) prots.next();
        String handler = (String) _serverQueryHandlers.get(prot);
        CAT.debug("  protocol=" + prot + ", class=" + handler);
      }
    } else {
      CAT.debug("no additional server query handlers configured");
    }
    
    if (null != _heartbeatHandlers && !_heartbeatHandlers.isEmpty()) {
      CAT.debug("additional heartbeat handlers");
      for (Iterator prots = _heartbeatHandlers.keySet().iterator();
           prots.hasNext();) {
        String prot = (String) prots.next();
        String handler = (String) _heartbeatHandlers.get(prot);
        CAT.debug("  heartbeat type=" + prot + ", class=" + handler);
      }
    } else {
      CAT.debug("no additional heartbeat handlers configured");
    }
    
  }


  /**
   * Only "yes", "1" or "true", in any case, count as true. Anything else, including a missing key,
   * is false.
   */
  protected boolean getBooleanValue(Properties props, String name) {
    String s = props.getProperty(name);
    if (null == s) {
      return false;
    }
    s = s.toLowerCase();
    if (!(s.equals("yes") || s.equals("1") || s.equals("true"))) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Surrounding whitespace is allowed. A missing or non-numeric value returns -1, which callers
   * then scale, such as -1000 for a timeout in seconds.
   */
  protected int getIntValue(Properties props, String name) {
    try {
      String s = props.getProperty(name);
      s = s.trim();
      return Integer.parseInt(s);
    } catch (Exception ex) {
      ex.printStackTrace();
      LOG_CAT.error(ex);
      return -1;
    }
  }

}
