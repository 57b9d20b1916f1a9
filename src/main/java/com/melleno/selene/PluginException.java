/*
 * Checked exception that carries only a message string, with no cause or extra fields.
 */
package com.melleno.selene;

public final class PluginException extends Exception{
	/**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    public PluginException(String string) {
        super(string);
	}
}
