/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.permissions;

import java.util.Arrays;

/**
 * The current user holds the permissions named, comma separated, by the system property "permissions"; unset, the
 * user is the administrator and holds all.
 */
public class SystemPermissionChecker
{
    public static boolean checkAccess( Permission permission )
    {
        String granted = System.getProperty( "permissions" );
        return granted == null || Arrays.asList( granted.split( "," ) ).contains( permission.getName() );
    }
}
