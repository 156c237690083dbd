/*
 * A job factory under the key job.webserver that reports itself as unavailable. It offers only the
 * NONE result flavor, accepts every definition and condition without checks, and answers null for
 * information, summary and job instances.
 */
package com.inet.webserver.taskplanner;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

/**
 * The web server's second job factory. It has no job, so the task planner never offers it.
 */
public class TaskPlannerJobFactory extends JobFactory<Job>
{
    /**
     * Create a new instance
     */
    public TaskPlannerJobFactory()
    {
        super( "job.webserver" );
    }

    @Override
    public boolean isAvailable()
    {
        // Because this is false, the factory declares that it cannot be used, whatever the job
        // definition.
        return false;
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition )
    {
        // List.of gives an immutable single-element list, so callers cannot add flavors to it.
        return List.of( ResultFlavor.NONE );
    }

    @Override
    public void validateCondition( JobDefinition definition )
    {
        // no condition
    }

    @Override
    public JobInfo getInformation( GUID userID )
    {
        return null;
    }

    @Override
    public void validate( JobDefinition definition, GUID userID )
    {
        // nothing to check
    }

    @Override
    protected Job createInstanceFrom( JobDefinition definition, GUID userID )
    {
        // No job is built, so a caller receives null instead of an instance.
        return null;
    }

    @Override
    public JobSummaryInfo getSummary( JobDefinition definition )
    {
        return null;
    }
}
