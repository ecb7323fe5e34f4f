/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

/**
 * Reads options given as "-tag value" into their parameters.
 */
public class PosixCmdLineParser
{
    /**
     * Returns an error message, or null when every argument was an option
     * with an accepted value.
     */
    public String parse(String[] args, Parameter[] options)
    {
        for (int i = 0; i < args.length; i++)
        {
            Parameter option = null;
            for (int j = 0; j < options.length; j++)
            {
                if (args[i].equals("-" + options[j]._tag))
                {
                    option = options[j];
                }
            }
            if (null == option)
            {
                return (args[i].startsWith("-") ? "unknown option: " : "unexpected argument: ") + args[i];
            }
            if (i + 1 == args.length)
            {
                return "option " + args[i] + " needs a value";
            }
            String error = option.setValue(args[++i]);
            if (null != error)
            {
                return error;
            }
        }
        return null;
    }
}
