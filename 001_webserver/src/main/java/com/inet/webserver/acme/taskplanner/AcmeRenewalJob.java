/*
 * Renews the Let's Encrypt certificate when the task planner runs the job. It reads the configured
 * domain list, asks AcmeClient for a new certificate with the stored key pairs, and installs the
 * certificate and domain key files as the web server's SSL configuration. Any failure, including
 * the disabled case, surfaces as a TaskExecutionException.
 */
package com.inet.webserver.acme.taskplanner;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.webserver.SslCertificateConfig;
import com.inet.webserver.WebServerSetup;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.SslConfigKeys;

import java.net.URL;

class AcmeRenewalJob extends Job {

    AcmeRenewalJob() {
        super(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JobResultContainer run() throws TaskExecutionException {

        try {
            // The source can be switched away from letsencrypt after the job exists, so run
            // refuses in that case.
            if (!AcmeJobFactory.isLetsEncryptConfigured()) {
                throw new TaskExecutionException(0, AcmeJobFactory.MSG.getMsg("job.notenabled"), null);
            }

            // Trims, then splits on runs of whitespace: " a.com  b.com " gives [a.com, b.com],
            // while an empty setting gives one empty string.
            String[] domains = ConfigurationManager.getInstance().getCurrent().get(SslConfigKeys.ACME_DOMAINS.getKey(), "").trim().split("\\s+");
            // false loads the stored user.key and domain.key instead of generating new ones.
            new AcmeClient().obtainCertificate(domains, false);
            // Both files exist once obtainCertificate succeeds.
            URL certificate = IOFunctions.getFileURL(AcmeClient.getCertificatePath());
            URL privateKey = IOFunctions.getFileURL(AcmeClient.getPrivateKeyPath());
            WebServerSetup.setConfig(new SslCertificateConfig(certificate, privateKey));
            return null;
        } catch (Exception e) {
            // Wraps every failure, including the not-enabled exception thrown above.
            throw new TaskExecutionException(e);
        }
    }

    /**
     * Overridden from {@link Job}
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean evaluateCondition(ConditionDefinition conditionDefinition) {
        // No condition is supported, so every condition counts as met.
        return true;
    }
}
