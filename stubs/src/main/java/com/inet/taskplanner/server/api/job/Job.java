/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.error.TaskExecutionException;

public abstract class Job
{
    protected Job( JobDefinition definition )
    {
    }

    protected abstract JobResultContainer run() throws TaskExecutionException;

    protected abstract boolean evaluateCondition( ConditionDefinition conditionDefinition );
}
