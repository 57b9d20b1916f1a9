/*
 * Declares one contract, loadAddins, taking no arguments and returning nothing.
 */
package com.melleno.selene;

public interface CogAddinLoader
{
	abstract void loadAddins();
}
