/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.config;

public class ConfigKey
{
    public static final ConfigKey LISTENER_CONNECTION_TYPE = new ConfigKey( "listener.connectionType", "plain" );

    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", null );

    public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey( "listener.sslPort", null );

    public static final ConfigKey LISTENER_BIND_ADDRESS = new ConfigKey( "listener.bindAddress", null );

    public static final ConfigKey LISTENER_SSL_CERTIFICATE = new ConfigKey( "listener.sslCertificate", null );

    public static final ConfigKey LISTENER_SSL_PRIVATEKEY = new ConfigKey( "listener.sslPrivateKey", null );

    private final String key;

    private final String defaultValue;

    public ConfigKey( String key, String defaultValue )
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey()
    {
        return key;
    }

    public String getDefault()
    {
        return defaultValue;
    }

    /** The value in the current configuration, or the default. */
    public String getCurrent()
    {
        return ConfigurationManager.getInstance().getCurrent().get( key, defaultValue );
    }
}
