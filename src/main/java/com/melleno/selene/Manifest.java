package com.melleno.selene;

/**
 * Holds the permission name used for the content provider.
 */
public final class Manifest {
    /**
     * ACCESS must stay identical to the permission declared in the manifest.
     */
    public static final class permission {
        // base permission check for the content provider - must use same as in manifest!
        public static final String ACCESS = "com.melleno.selene.CiQMobileContentProvider.ACCESS";
    }
}
