/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.classloader;

import java.util.ResourceBundle;

/** The messages of a resource bundle, loaded when first asked. */
public class I18nMessages
{
    private final String bundle;

    private final Class<?> owner;

    public I18nMessages( String bundle, Class<?> owner )
    {
        this.bundle = bundle;
        this.owner = owner;
    }

    public String getMsg( String key )
    {
        return ResourceBundle.getBundle( bundle, java.util.Locale.getDefault(), owner.getClassLoader() ).getString( key );
    }
}
