/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Permission
{
    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String name;

    private Permission( String name )
    {
        this.name = name;
    }

    public static Permission valueOfExistingOrCreate( String name )
    {
        return ALL.computeIfAbsent( name, Permission::new );
    }

    public String getName()
    {
        return name;
    }
}
