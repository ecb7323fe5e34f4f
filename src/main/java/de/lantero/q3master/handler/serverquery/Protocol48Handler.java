/*
 * Keeps the 4.3 header and 7-byte server blocks unchanged and replaces only the footer with a
 * four-byte one.
 */
package de.lantero.q3master.handler.serverquery;

import org.apache.log4j.Category;

//
// Der 4.8-Protokollhandler.
//
public class Protocol48Handler extends Protocol43Handler
{
    private Category CAT = Category.getInstance(Protocol48Handler.class.getName());
    private Category LOG_CAT = Category.getInstance("q3master.protocol");

    // Footer, etwas anders. Siehe dazu Protocol43Handler
    protected static final byte[] RSP_EOT = new byte[] {92, 69, 79, 84};

    // Default-Konstruktor
    public Protocol48Handler()
    {
    }

    /**
     * The override is needed because the parent method reads the parent's own static field.
     */
    public byte[] createResponseFooter()
    {
        return RSP_EOT;
    }
}
