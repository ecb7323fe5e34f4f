/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

/**
 * A command-line option, given as "-tag value".
 */
public abstract class Parameter
{
    protected String _tag;
    protected String _description;
    protected boolean _optional;
    protected String _value = null;

    protected Parameter(String tag, String description, boolean optional)
    {
        _tag = tag;
        _description = description;
        _optional = optional;
    }

    public boolean isSet()
    {
        return null != _value;
    }

    /**
     * Returns the text given on the command line, or null when not set.
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * Takes the text given on the command line; returns an error message, or
     * null when the value is accepted.
     */
    protected String setValue(String value)
    {
        _value = value;
        return null;
    }
}
