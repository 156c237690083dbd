/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/** Keeps the UID of the data in the persistence folder, so every server on the same data has the same UID. */
public class RecoveryEnabledPersistence
{
    private static final RecoveryEnabledPersistence INSTANCE = new RecoveryEnabledPersistence();

    public static RecoveryEnabledPersistence getInstance()
    {
        return INSTANCE;
    }

    public String getUID()
    {
        Path file = Persistence.getInstance().getPersistenceFolder().resolve( "uid" );
        try
        {
            if( !Files.exists( file ) )
            {
                Files.createDirectories( file.getParent() );
                Files.writeString( file, UUID.randomUUID().toString() );
            }
            return Files.readString( file );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }
}
