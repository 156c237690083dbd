/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

/** Makes the jobs of one kind for the task planner. */
public abstract class JobFactory<T extends Job> implements NamedExtension
{
    private final String extensionName;

    public JobFactory( String extensionName )
    {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName()
    {
        return extensionName;
    }

    /** @return whether the task planner offers this job */
    public boolean isAvailable()
    {
        return true;
    }

    public abstract List<ResultFlavor> getResultFlavors( JobDefinition definition );

    public abstract void validateCondition( JobDefinition definition ) throws ValidationException;

    public abstract JobInfo getInformation( GUID userID );

    public abstract void validate( JobDefinition definition, GUID userID ) throws ValidationException;

    protected abstract T createInstanceFrom( JobDefinition definition, GUID userID );

    public abstract JobSummaryInfo getSummary( JobDefinition definition );
}
