/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

public class JobResultContainer
{
}
