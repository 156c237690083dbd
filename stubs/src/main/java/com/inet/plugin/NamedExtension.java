/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.plugin;

/** An extension that is looked up by its name. */
public interface NamedExtension
{
    String getExtensionName();
}
