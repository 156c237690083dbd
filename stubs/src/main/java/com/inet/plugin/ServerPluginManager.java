/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the start properties, the loaded plugins and the extensions they register.
 */
public class ServerPluginManager
{
    private static ServerPluginManager instance;

    private final Properties startProperties;

    private final Set<String> loadedPlugins = new HashSet<>();

    private final Map<Class<?>, List<Object>> extensions = new LinkedHashMap<>();

    /**
     * Creates the manager of a new start; it becomes the instance.
     * @param startProperties the start properties
     * @param loadedPlugins the ids of the loaded plugins
     */
    public ServerPluginManager( Properties startProperties, Set<String> loadedPlugins )
    {
        this.startProperties = startProperties;
        this.loadedPlugins.addAll( loadedPlugins );
        instance = this;
    }

    public static ServerPluginManager getInstance()
    {
        return instance;
    }

    public <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, key -> new ArrayList<>() ).add( extension );
    }

    @SuppressWarnings( "unchecked" )
    public <T> List<T> get( Class<T> type )
    {
        return new ArrayList<>( (List<T>)extensions.getOrDefault( type, List.of() ) );
    }

    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        if( list.size() != 1 )
        {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() );
        }
        return list.get( 0 );
    }

    /**
     * @param allowNull true to return null, false to throw an IllegalStateException when no extension has the name
     */
    public <T> T getSingleInstanceByName( Class<T> type, String name, boolean allowNull )
    {
        for( T extension : get( type ) )
        {
            if( extension instanceof NamedExtension && name.equals( ((NamedExtension)extension).getExtensionName() ) )
            {
                return extension;
            }
        }
        if( allowNull )
        {
            return null;
        }
        throw new IllegalStateException( "No extension " + name + " registered for " + type.getName() );
    }

    public boolean isPluginLoaded( String id )
    {
        return loadedPlugins.contains( id );
    }

    public Properties getStartProperties()
    {
        return startProperties;
    }

    public void setPluginLoadError( String id, Throwable error )
    {
        LogManager.getLogger( "PluginManager" ).error( "Plugin " + id + " could not be loaded: " + error );
    }
}
