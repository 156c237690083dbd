package com.inet.webserver.structure;

import com.inet.config.structure.provider.ConfigStructureProvider;

/**
 * The web server's part of the configuration structure.
 */
public class WebServerConfigStructure implements ConfigStructureProvider
{
}
