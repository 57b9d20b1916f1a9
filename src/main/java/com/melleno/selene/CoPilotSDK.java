/*
 * Loads the native alksdk library once, when this class is first initialised.
 */
package com.melleno.selene;

public class CoPilotSDK 
{ 
    static 
    {
        System.loadLibrary("alksdk");
    }
}
