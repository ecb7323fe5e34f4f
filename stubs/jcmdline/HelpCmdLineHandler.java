/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

import java.util.Arrays;

/**
 * Parses the options, answers "-help" with the usage, and checks that every
 * required option is given.
 */
public class HelpCmdLineHandler implements CmdLineHandler
{
    protected String _helpText;
    protected String _commandName;
    protected String _commandDescription;
    protected Parameter[] _options;
    protected PosixCmdLineParser _parser;

    /**
     * The arguments are not kept: a word that is not an option is a usage error.
     */
    public HelpCmdLineHandler(String helpText, String commandName, String commandDescription,
                              Parameter[] options, Parameter[] arguments, PosixCmdLineParser parser)
    {
        _helpText = helpText;
        _commandName = commandName;
        _commandDescription = commandDescription;
        _options = options;
        _parser = parser;
    }

    public void parse(String[] args)
    {
        if (Arrays.asList(args).contains("-help"))
        {
            System.out.println(getUsage());
            System.exit(0);
        }
        String error = _parser.parse(args, _options);
        for (int i = 0; (null == error) && (i < _options.length); i++)
        {
            if (!_options[i]._optional && !_options[i].isSet())
            {
                error = "missing required option: -" + _options[i]._tag;
            }
        }
        if (null != error)
        {
            exitUsageError(error);
        }
    }

    public void exitUsageError(String message)
    {
        System.err.println(message);
        System.err.println(getUsage());
        System.exit(1);
    }

    protected String getUsage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Usage: " + _commandName + " [options]\n\n" + _commandDescription + "\n\nOptions:\n");
        for (int i = 0; i < _options.length; i++)
        {
            sb.append("  -" + _options[i]._tag + " <value>  " + _options[i]._description
                      + (_options[i]._optional ? " (optional)" : "") + "\n");
        }
        sb.append("  -help  prints this usage\n\n" + _helpText);
        return sb.toString();
    }
}
