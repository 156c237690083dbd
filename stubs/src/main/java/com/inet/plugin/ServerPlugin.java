/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

public interface ServerPlugin
{
    void registerExtension( ServerPluginManager manager );

    void registerHelp( HelpProviderContainer help );

    void init( ServerPluginManager manager );

    void reset();

    void restart();
}
