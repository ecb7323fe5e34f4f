/*
 * Stand-in for the jcmdline command-line library, which no package registry
 * reachable here serves. It holds only what UDPProxy uses.
 */
package jcmdline;

/**
 * An option taking a whole number from min to max.
 */
public class IntParam extends Parameter
{
    protected int _min;
    protected int _max;

    public IntParam(String tag, String description, int min, int max, boolean optional)
    {
        super(tag, description, optional);
        _min = min;
        _max = max;
    }

    protected String setValue(String value)
    {
        int i;
        try
        {
            i = Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex)
        {
            return "option -" + _tag + ": '" + value + "' is not a number";
        }
        if ((i < _min) || (i > _max))
        {
            return "option -" + _tag + ": " + i + " is not in the range " + _min + ".." + _max;
        }
        return super.setValue(value.trim());
    }
}
