/*
 * Maps protocol numbers to handler class names and creates a new handler by reflection on each
 * lookup. A static table seeds the built-in numbers, and configure() adds or replaces entries from
 * the configuration's protocol map, so it must run before any lookup that relies on a configured
 * handler. A lookup returns null when no class is mapped or the class cannot be instantiated.
 */
package de.lantero.q3master;

import de.lantero.q3master.handler.serverquery.Protocol43Handler;
import de.lantero.q3master.handler.serverquery.Protocol48Handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;

public class ProtocolVersionHandlerFactory {

  private static Category CAT = Category.getInstance(ProtocolVersionHandlerFactory.class.getName());
  private static Category LOG_CAT = Category.getInstance("q3master.protocol");

  /**
   * Keys are Integer protocol numbers and values are class names, so lookups must box the int to
   * match.
   */
  private static Map _handlers = new HashMap();

  static {
    _handlers.put(new Integer(43), Protocol43Handler.class.getName());
    _handlers.put(new Integer(45), Protocol43Handler.class.getName());
    _handlers.put(new Integer(48), Protocol48Handler.class.getName());
    _handlers.put(new Integer(57), Protocol48Handler.class.getName());
    _handlers.put(new Integer(58), Protocol48Handler.class.getName());
    _handlers.put(new Integer(59), Protocol48Handler.class.getName());
    _handlers.put(new Integer(60), Protocol48Handler.class.getName());
    _handlers.put(new Integer(66), Protocol48Handler.class.getName());
    _handlers.put(new Integer(67), Protocol48Handler.class.getName());
    _handlers.put(new Integer(68), Protocol48Handler.class.getName());
    _handlers.put(new Integer(82), Protocol48Handler.class.getName());
    _handlers.put(new Integer(83), Protocol48Handler.class.getName());
  }

  public static ProtocolVersionHandler getProtocolVersionHandler(int version) {
    Integer v = new Integer(version);
    String className = (String) _handlers.get(v);
    if (null == className) {
      LOG_CAT.warn("no handler class for protocol " + version + " configured");
      return null;
    }
    try {
      // Each call loads the class by name and builds a fresh instance with its no-arg constructor;
      // any failure, including a class that does not implement the interface, yields null.
      Class c = Class.forName(className);
      return (ProtocolVersionHandler) c.newInstance();
    } catch (Exception e) {
      LOG_CAT.warn("cannot instantiate handler class for protocol " +
                   version + ": " + className);
      return null;
    }
  }

  public static void configure(Configuration config) {
    Map handlers = config.getServerQueryHandlers();
    if (null != handlers && !handlers.isEmpty()) {
      for (Iterator prots = handlers.keySet().iterator();
           prots.hasNext();) {
        String prot = (String) prots.next();
        String handler = (String) handlers.get(prot);
        // A non-numeric key throws NumberFormatException out of configure, since nothing here
        // catches it; a key of "48" replaces the built-in entry for 48.
        Integer protInt = new Integer(prot);
        _handlers.put(protInt, handler);
      }
    }
  }

}
