/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

import java.util.Arrays;

/**
 * Answers "-version" with the version text; everything else goes to the
 * wrapped handler.
 */
public class VersionCmdLineHandler implements CmdLineHandler
{
    protected String _version;
    protected CmdLineHandler _handler;

    public VersionCmdLineHandler(String version, CmdLineHandler handler)
    {
        _version = version;
        _handler = handler;
    }

    public void parse(String[] args)
    {
        if (Arrays.asList(args).contains("-version"))
        {
            System.out.println(_version);
            System.exit(0);
        }
        _handler.parse(args);
    }

    public void exitUsageError(String message)
    {
        _handler.exitUsageError(message);
    }
}
