/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;

/** The task planner's part: runs a planned job. */
public class TaskPlanner
{
    /**
     * Runs the job of the factory registered under this extension name.
     * @param extensionName the extension name of the job factory
     * @return the job's results
     * @throws TaskExecutionException if the job fails
     */
    public static JobResultContainer run( String extensionName ) throws TaskExecutionException
    {
        JobFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, extensionName, false );
        return factory.createInstanceFrom( new JobDefinition(), null ).run();
    }
}
