package com.inet.webserver.webconfig;

import com.inet.persistence.Persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the web config to the file webconfig.properties in the persistence folder.
 */
public class WebConfigFileManager
{
    /**
     * Writes the web config, replacing an earlier one.
     *
     * @param webConfig the web config
     * @throws IOException if the file could not be written
     */
    public void write( WebConfig webConfig ) throws IOException
    {
        Path folder = Persistence.getInstance().getPersistenceFolder();
        Files.createDirectories( folder );
        Files.writeString( folder.resolve( "webconfig.properties" ), webConfig.toString() );
    }
}
