/*
 * Registers a quiche-based HTTP/3 connector factory with the plugin manager so the webserver can
 * add HTTP/3 listeners. registerExtension is the only hook that does anything; the other lifecycle
 * methods are empty. The annotation makes this plugin depend on the webserver plugin and lists the
 * Jetty HTTP/3, QUIC, JNA and native quiche jars it loads. PLUGIN_ID also lets the connector
 * factory record load failures against this plugin.
 */
package com.inet.webserver.http3;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.Http3ConnectorFactory;

/**
 * Provider for HTTP3 connectors.
 */
@PluginInfo(id = Http3ServerPlugin.PLUGIN_ID, version = "25.10.259", group = "system", //
        dependencies = "webserver", //
        packages = "org.eclipse.jetty.http3", //
        internal = "jetty-http3-server.jar;jetty-http3-common.jar;jetty-http3-qpack.jar;"
                + "jetty-quic-server.jar;jetty-quic-common.jar;"
                + "jetty-quic-quiche-common.jar;jetty-quic-quiche-server.jar;"
                + "jetty-quic-api.jar;jetty-quic-util.jar;"
                + "jetty-quic-quiche-jna.jar;jna.jar;jetty-quiche-native.jar", //
        icon = "com/inet/webserver/http3/structure/http3_48.png", //
        flags = "")
public class Http3ServerPlugin implements ServerPlugin
{
    /**
     * The annotation and the factory's error reporting both read this constant, so the plugin id
     * is defined in only one place.
     */
    public static final String PLUGIN_ID = "webserver.http3";

    /**
     * The messages of this plugin
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.webserver.http3.structure.i18n.ConfigStructure", Http3ServerPlugin.class);

    /**
     * Nothing needs preparing here, because all work happens when a connector is requested from
     * the registered factory.
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing to do
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // nothing to do
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // The single factory instance created here is what the manager holds under the
        // Http3ConnectorFactory key.
        serverPluginManager.register( Http3ConnectorFactory.class, new QuicheHttp3ConnectorFactory() );
    }

    /**
     * Holds no state of its own, so a restart needs no action.
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
