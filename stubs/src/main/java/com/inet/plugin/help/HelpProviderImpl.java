/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin.help;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

public class HelpProviderImpl
{
    private final String name;

    private final Permission permission;

    public HelpProviderImpl( String name, int order, Permission permission )
    {
        this.name = name;
        this.permission = permission;
    }

    public String getName()
    {
        return name;
    }

    /** A page is visible when the current user holds the provider's permission. */
    public boolean isVisible( HelpPage searchPage )
    {
        return SystemPermissionChecker.checkAccess( permission );
    }
}
