/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.persistence;

import java.nio.file.Path;

/** The data folder, named by the system property "persistenceFolder" (default: persistence). */
public class Persistence
{
    private static final Persistence INSTANCE = new Persistence();

    public static Persistence getInstance()
    {
        return INSTANCE;
    }

    public Path getPersistenceFolder()
    {
        return Path.of( System.getProperty( "persistenceFolder", "persistence" ) );
    }
}
