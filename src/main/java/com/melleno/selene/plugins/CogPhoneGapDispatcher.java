/*
 * Declares a Cordova plugin subclass that adds no members of its own.
 */
package com.melleno.selene.plugins;

import org.apache.cordova.CordovaPlugin;

public class CogPhoneGapDispatcher extends CordovaPlugin {
}
