/*
 * Reads the configuration file given as the first argument, or a default path, then configures
 * log4j from the file that configuration names and dumps the settings. If broadcast addresses are
 * configured, it starts a single broadcast query. Configuration is a shared singleton, so
 * readConfigFile has to run before any of its getters are used.
 */
package de.lantero.q3master;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class Q3Query {

    private Category CAT = Category.getInstance(Q3Query.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.main");
    private String _cfgFile = null;


    public Q3Query(String cfgFile) {
        _cfgFile = cfgFile;
    }


    protected void run() {
        System.out.println("reading config from " + _cfgFile);
        Configuration.getInstance().readConfigFile(_cfgFile);
        String l4jCfg = Configuration.getInstance().getLog4jConfigFile();
        System.out.println("configuring log4j with " + l4jCfg);
        // log4j is set up only after the config file is read, so the messages before this point go
        // to System.out instead of the categories.
        PropertyConfigurator.configure(l4jCfg);

        LOG_CAT.info("starting");
        Configuration.getInstance().dumpConfig();

        if (null != Configuration.getInstance().getBroadcastAddresses()) {
            BroadcastQuery bq = new BroadcastQuery(Configuration.getInstance().getBroadcastAddresses(), Configuration.getInstance().getBroadcastInterval(), null);
            LOG_CAT.info("starting broadcast query thread");
            bq.startSingleQuery();
        }
    }


    public static void main(String[] args) {
        // This relative path is resolved against the working directory; only args[0] is used and
        // any further arguments are ignored.
        String cfgFile = "cfg/q3master.cfg";


        if (0 != args.length) {
            cfgFile = args[0];
        }

        Q3Query q3q = new Q3Query(cfgFile);
        q3q.run();
    }
}
