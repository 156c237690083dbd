/* Stand-in for the plugin host, which is not part of this project. */
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.common.SummaryEntry;

import java.util.List;

public record JobSummaryInfo( List<SummaryEntry> entries, String heading )
{
}
