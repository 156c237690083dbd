/*
 * Describes the ACME certificate renewal job to the task planner and creates its AcmeRenewalJob
 * instances. The job is offered only when the configured certificate source is letsencrypt and the
 * caller has configuration permission. Definitions carry no settings, so both validate methods
 * accept everything and each instance is built without reading the definition or the user. MSG and
 * isLetsEncryptConfigured are package-visible so AcmeRenewalJob can reuse them.
 */
package com.inet.webserver.acme.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.webserver.structure.SslConfigKeys;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AcmeJobFactory extends JobFactory<AcmeRenewalJob> {

    static final I18nMessages MSG = new I18nMessages("com.inet.webserver.acme.taskplanner.i18n.Acme",
                                                     AcmeJobFactory.class);

    /**
     * Create a new instance
     */
    public AcmeJobFactory() {
        // job.acme is the extension name that getInformation hands on through getExtensionName.
        super("job.acme");
    }

    @Override
    public List<ResultFlavor> getResultFlavors(JobDefinition definition) {
        // Offers only ResultFlavor.NONE, matching AcmeRenewalJob.run, which returns null.
        return Arrays.asList(ResultFlavor.NONE);
    }

    @Override
    public void validateCondition(JobDefinition jobDefinition) throws ValidationException {
        // no condition allowed
    }

    @Override
    public JobInfo getInformation(@Nullable GUID userID) {
        URL icon = getClass().getResource("acme.png");
        // An empty step list, since the job has no settings to configure.
        ArrayList steps = new ArrayList<>();
        return new JobInfo(getExtensionName(), MSG.getMsg("job.displayname"), MSG.getMsg("job.description"),
                icon, "taskplanner.job.acme", steps);
    }

    @Override
    public void validate(@Nonnull JobDefinition jobDefinition, @Nullable GUID guid) throws ValidationException {
        // nothing to check
    }

    @Override
    protected AcmeRenewalJob createInstanceFrom(@Nonnull JobDefinition definition, GUID user) {
        return new AcmeRenewalJob();
    }

    @Override
    public JobSummaryInfo getSummary(@Nonnull JobDefinition jobDefinition) {
        List<SummaryEntry> summary = new ArrayList<>();
        // A single entry with no key, so the job description is the whole summary.
        summary.add(new SummaryEntry(null, MSG.getMsg("job.description")));
        return new JobSummaryInfo(summary, null);
    }

    @Override
    public boolean isAvailable() {
        // The configuration check short-circuits, so the permission is only checked when the
        // source is letsencrypt.
        return isLetsEncryptConfigured() && SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    static boolean isLetsEncryptConfigured() {
        // The constant comes first, so a null current value gives false instead of throwing.
        return "letsencrypt".equals(SslConfigKeys.CERTIFICATE_SOURCE.getCurrent());
    }

}
