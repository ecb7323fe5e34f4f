/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

/**
 * An option taking any text.
 */
public class StringParam extends Parameter
{
    public StringParam(String tag, String description, boolean optional)
    {
        super(tag, description, optional);
    }
}
