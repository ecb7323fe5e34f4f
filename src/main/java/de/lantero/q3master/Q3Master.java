package de.lantero.q3master;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main!
 *
 */
public class Q3Master {

  private Category CAT = Category.getInstance(Q3Master.class.getName());
  private Category LOG_CAT = Category.getInstance("q3master.main");

  /**
   * The config must be read first, because it names the log4j file. The handler factories are
   * configured last, so the config dump logs through the new log4j setup.
   */
  public Q3Master(String cfgFile) {
    System.out.println("reading config from " + cfgFile);
    // read static configuration
    Configuration.getInstance().readConfigFile(cfgFile);
    // reconfigure the logging system
    String l4jCfg = Configuration.getInstance().getLog4jConfigFile();
    System.out.println("configuring log4j with " + l4jCfg);
    PropertyConfigurator.configure(l4jCfg);

    // say what we are going to do, bla bla prosa
    LOG_CAT.info("starting");

    // repeat the config as basis for further debugging
    Configuration.getInstance().dumpConfig();
    // configure class hierarchy
    ProtocolVersionHandlerFactory.configure(Configuration.getInstance());
    RequestHandler.configure(Configuration.getInstance());

  }

  public void run() {
    ServerStateManager st = new ServerStateManager();
    LOG_CAT.info("created status handler");
    int port = Configuration.getInstance().getListenPort();

    //Starts Simple Request Listen
    RequestListener rl = new RequestListener(port, st);
    LOG_CAT.info("starting request listener");
    rl.start();

    //start the broadcast polling only if broadcast addresses are configured
    if (null != Configuration.getInstance().getBroadcastAddresses()) {
      BroadcastQuery bq = new BroadcastQuery(
          Configuration.getInstance().getBroadcastAddresses(),
          Configuration.getInstance().getBroadcastInterval(), st);
      LOG_CAT.info("starting broadcast query thread");
      bq.start();
    }
  }

  /**
   * The first argument, if given, replaces the default config path.
   */
  public static void main(String[] args) {
    String cfgFile = "cfg/q3master.cfg";
    if (0 != args.length) {
      cfgFile = args[0];
    }
    Q3Master q3Master = new Q3Master(cfgFile);
    q3Master.run();
  }

}
