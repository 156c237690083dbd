/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.error;

public class TaskExecutionException extends Exception
{
    public TaskExecutionException( int code, String message, Throwable cause )
    {
        super( message, cause );
    }

    public TaskExecutionException( Throwable cause )
    {
        super( cause );
    }
}
