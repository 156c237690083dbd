/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

import java.net.URL;
import java.util.List;

/** What the task planner shows of a job. */
public record JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<?> steps )
{
}
