/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin.help;

import com.inet.permissions.Permission;

public abstract class ConfigHelpProvider extends HelpProviderImpl
{
    public ConfigHelpProvider( String name, int order, Permission permission )
    {
        super( name, order, permission );
    }
}
