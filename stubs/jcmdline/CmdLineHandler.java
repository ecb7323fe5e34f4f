/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

/**
 * Parses a command line into its parameters.
 */
public interface CmdLineHandler
{
    /**
     * Parses the arguments into the parameters; on a usage error, prints the
     * message and the usage and exits with status 1.
     */
    void parse(String[] args);

    /**
     * Prints the message and the usage to standard error and exits with status 1.
     */
    void exitUsageError(String message);
}
