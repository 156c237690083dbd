/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.config.structure.provider;

/** Describes a plugin's part of the configuration screen, which is not rebuilt here. */
public interface ConfigStructureProvider
{
}
