/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class IOFunctions
{
    /**
     * @param path a file path
     * @return the URL of that file
     * @throws IOException if the file can't be read
     */
    public static URL getFileURL( String path ) throws IOException
    {
        File file = new File( path );
        if( !file.canRead() )
        {
            throw new IOException( "Can't read " + file );
        }
        return file.toURI().toURL();
    }
}
