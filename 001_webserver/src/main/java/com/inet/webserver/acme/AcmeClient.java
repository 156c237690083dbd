package com.inet.webserver.acme;

import com.inet.persistence.Persistence;
import com.inet.webserver.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;

/**
 * Obtains a certificate from an ACME server using HTTP-01 challenges. Keys and certificate are
 * stored as PEM files in acme_certificates under the persistence folder: user.key for the account,
 * domain.key and domain.crt for the server.
 */
public class AcmeClient {

    /**
     * Static, so one failed terms-of-service request counts for every instance, whatever its
     * server URI. It is never reset, so afterwards isAvailable stays false and getTermsOfService
     * returns an empty string.
     */
    private static boolean tosFailed;

    /**
     * Cached after the first success and shared by all instances, like tosFailed.
     */
    private static String termsOfService;

    private final String serverUri;

    /**
     * Create a client for the Let's Encrypt production server, or for the ACME server that the
     * system property acmeServer names.
     */
    public AcmeClient() {
        // The acme: URI is resolved to the real server by an acme4j provider.
        this(System.getProperty("acmeServer", "acme://letsencrypt.org"));
    }

    /**
     * Create a client for the given ACME server.
     *
     * @param serverUri the ACME server URI
     */
    public AcmeClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * Checks whether the ACME server can be reached.
     *
     * @return true if the terms of service could be requested
     */
    public boolean isAvailable() {
        // Only the first call contacts the server; later calls use the cached outcome.
        if (!tosFailed) {
            getTermsOfService();
        }
        return !tosFailed;
    }

    /**
     * Returns the terms of service of the ACME server. The result is cached.
     *
     * @return the terms of service URI, or an empty string if the server names none or they could not
     *         be requested
     */
    public String getTermsOfService() {
        if (tosFailed) {
            return "";
        }
        if (termsOfService == null) {
            try {
                // Any exception, including a network error, marks the server unreachable for as
                // long as this class stays loaded.
                termsOfService = Objects.toString(createSession(serverUri).getMetadata().getTermsOfService(), "");
            } catch (Exception e) {
                Log.LOGGER.debug(e);
                tosFailed = true;
                return "";
            }
        }
        return termsOfService;
    }

    /**
     * Creates a session with the class loader of this class as context class loader.
     */
    private Session createSession(String uri) {
        // acme4j looks up the provider for the URI through the context class loader. Switching to
        // this class's loader makes the providers visible to it; the previous loader is restored
        // even if the constructor throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return new Session(uri);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    /**
     * Creates an account, sends a new order for the specified domains and handles the challenges of type
     * {@value Http01Challenge#TYPE}. The certificate is written to the certificate folder.
     *
     * @param domains The domains to get a certificate for.
     * @param login true to generate new key pairs, false to load the stored ones
     * @throws Exception if the certificate could not be obtained
     */
    public void obtainCertificate(String[] domains, boolean login) throws Exception {
        // Load or create the user key pair and get the account for it.
        Account acct = findOrRegisterAccount(loadOrCreateKeyPair("user.key", login));

        // Load or create a key pair for the domains. This should not be the userKeyPair!
        KeyPair domainKeyPair = loadOrCreateKeyPair("domain.key", login);

        // Order the certificate
        Order order = acct.newOrder().domains(domains).create();

        // Perform all required authorizations
        for (Authorization auth : order.getAuthorizations()) {
            // Every authorization must pass before the order is executed; the first failure throws
            // and ends the whole request.
            validateAuthorization(auth);
        }

        // Generate a CSR for all of the domains, sign it with the domain key pair and order the certificate
        order.execute(buildCsr(domains, domainKeyPair));

        // Wait for the order to complete
        int attempts = 10;
        // Polls at most 10 times, 3 seconds apart, so about 30 seconds. An INVALID status throws
        // at once, an order that is still not valid after that throws below.
        try {
            while (order.getStatus() != Status.VALID && attempts-- > 0) {
                // Did the order fail?
                if (order.getStatus() == Status.INVALID) {
                    throw new AcmeException("Order failed... Giving up.");
                }

                // Wait for a few seconds
                Thread.sleep(3000L);

                // Then update the status
                order.update();
            }
        } catch (InterruptedException ex) {
            Log.LOGGER.error("interrupted");
            // Rethrown, so the caller sees the interruption and no certificate file is written.
            throw ex;
        }

        // All reattempts are used up and the order is still not valid?
        if (order.getStatus() != Status.VALID) {
            throw new AcmeException("Order did not complete... Giving up.");
        }

        // Get the certificate
        Certificate certificate = order.getCertificate();

        Log.LOGGER.info("Success! The certificate for domains " + Arrays.toString(domains)
                + " has been generated! Certificate URI: " + certificate.getLocation());
        // Written as domain.crt, the name getCertificatePath looks for; an existing file is
        // overwritten.
        try (FileWriter fw = new FileWriter(new File(getCertificateFolder(), "domain.crt"))) {
            certificate.writeCertificate(fw);
        }
    }

    /**
     * Creates a new key pair in the certificate folder or loads the stored one.
     */
    private KeyPair loadOrCreateKeyPair(String filename, boolean login) throws Exception {
        // With login true, a new key replaces the stored file. With false, the file must already
        // exist from an earlier call with true.
        File keyFile = new File(getCertificateFolder(), filename);
        if (login) {
            return createKeyPair(keyFile);
        }
        return loadKeyPair(keyFile);
    }

    /**
     * Create a key pair and returns it as the result. The file is saved for later loading.
     */
    @Nonnull
    private KeyPair createKeyPair(File keyFile) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 4096-bit RSA; buildCsr signs with SHA256withRSA, which needs an RSA key.
        kpg.initialize(4096);
        KeyPair keyPair = kpg.generateKeyPair();

        // The PEM holds the private key, which loadKeyPair reads back as a PEMKeyPair.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(new FileWriter(keyFile))) {
            pemWriter.writeObject(keyPair);
        }
        return keyPair;
    }

    /**
     * Loads a key pair from specified file.
     */
    private KeyPair loadKeyPair(File keyFile) throws Exception {
        try (PEMParser pemParser = new PEMParser(new FileReader(keyFile))) {
            // The file must hold an unencrypted key pair as createKeyPair writes it; other PEM
            // content fails the cast.
            PEMKeyPair pemKeyPair = (PEMKeyPair)pemParser.readObject();
            return new JcaPEMKeyConverter().getKeyPair(pemKeyPair);
        }
    }

    /**
     * Generates a CSR for all of the domains, and sign it with the domain key pair.
     */
    private byte[] buildCsr(String[] domains, KeyPair domainKeyPair) throws IOException {
        try {
            // The subject stays empty; the domains are carried only in the subjectAlternativeName
            // extension.
            X500NameBuilder x500NameBld = new X500NameBuilder(X500Name.getDefaultStyle());
            GeneralName[] nameList = new GeneralName[domains.length];
            for (int i = 0; i < domains.length; i++) {
                // One dNSName entry per domain, in the given order.
                nameList[i] = new GeneralName(GeneralName.dNSName, domains[i]);
            }
            GeneralNames x509ExtensionNames = new GeneralNames(nameList);
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(
                                                                                                    x500NameBld.build(),
                                                                                                    domainKeyPair.getPublic());

            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
            // Non-critical, and attached as a PKCS#9 extension request, the attribute through
            // which a CSR asks for extensions.
            extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, x509ExtensionNames);
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                                    extensionsGenerator.generate());
            JcaContentSignerBuilder csBld = new JcaContentSignerBuilder("SHA256withRSA");
            ContentSigner signer = csBld.build(domainKeyPair.getPrivate());
            PKCS10CertificationRequest csr = p10Builder.build(signer);
            return csr.getEncoded();
        } catch (OperatorCreationException ex) {
            // Wrapped so callers only deal with IOException.
            throw new IOException("Could not generate CSR", ex);
        }

    }

    private static File getCertificateFolder() {
        File folder = new File(Persistence.getInstance().getPersistenceFolder().toFile(), "acme_certificates");
        // Called before every file access so the folder exists; an existing folder is left as it
        // is.
        folder.mkdirs();
        return folder;
    }

    /**
     * Path of domain.crt, or null until a certificate has been written.
     */
    public static String getCertificatePath() {
        File file = new File(getCertificateFolder(), "domain.crt");
        if (file.isFile()) {
            return file.toString();
        }
        return null;
    }

    /**
     * domain.key is the key pair the certificate was requested for; null if it has not been
     * created yet.
     */
    public static String getPrivateKeyPath() {
        File file = new File(getCertificateFolder(), "domain.key");
        if (file.isFile()) {
            return file.toString();
        }
        return null;
    }

    /**
     * Opens a session and gets the account for the key pair, agreeing to the terms of service.
     *
     * @param keyPair {@link KeyPair} of the account
     * @return {@link Account}
     */
    private Account findOrRegisterAccount(KeyPair keyPair) throws AcmeException {
        // A fresh session per call. The terms of service are accepted without asking.
        Session session = createSession(serverUri);
        return new AccountBuilder()
                                   .agreeToTermsOfService()
                                   .useKeyPair(keyPair)
                                   .create(session);
    }

    /**
     * Authorize a domain. It will be associated with your account, so you will be able to retrieve a signed
     * certificate for the domain later.
     *
     * @param auth {@link Authorization} to perform
     */
    private void validateAuthorization(Authorization auth) throws AcmeException {
        Log.LOGGER.info("Authorization for domain " + auth.getIdentifier().getDomain());

        // Nothing to do if the domain is already authorized.
        if (auth.getStatus() == Status.VALID) {
            // An already valid authorization registers no challenge response, so there is nothing
            // to remove.
            return;
        }

        // Find the desired challenge and prepare it.
        Http01Challenge challenge = findHttpChallenge(auth);
        if (challenge == null) {
            return;
        }

        try {
            // If the challenge is already verified, there's no need to execute it again.
            if (challenge.getStatus() == Status.VALID) {
                return;
            }

            // The response is registered before triggering, since the server may request the token
            // right away.
            challenge.trigger();
            // Wait for the challenge to be verified
            int attempts = 10;
            try {
                // Same polling as for the order: up to 10 checks, 3 seconds apart.
                while (challenge.getStatus() != Status.VALID && attempts-- > 0) {
                    // Did the challenge fail?
                    if (challenge.getStatus() == Status.INVALID) {
                        throw new AcmeException("Challenge failed.");
                    }

                    // Wait for a few seconds
                    Thread.sleep(3000L);

                    // Then update the status
                    challenge.update();
                }
            } catch (InterruptedException ex) {
                Log.LOGGER.error("Interrupted.");
                Log.LOGGER.error(ex);
                // Restores the interrupt flag; the status check below then reports the unfinished
                // challenge.
                Thread.currentThread().interrupt();
            }

            // All reattempts are used up and there is still no valid authorization?
            if (challenge.getStatus() != Status.VALID) {
                throw new AcmeException("Failed to pass the challenge for domain "
                                        + auth.getIdentifier().getDomain() + ", ... Giving up.");
            }

        } finally {
            // Runs on every path past the registration, including the early return, so no token
            // stays served after the challenge.
            removeChallengeResponse(challenge);
        }
    }

    /**
     * Finds a {@link Http01Challenge} and registers its response for the token.
     *
     * @param auth {@link Authorization} to find the challenge in
     * @return The found challenge or null if there is none.
     */
    public Http01Challenge findHttpChallenge(Authorization auth) {
        Http01Challenge challenge = auth.findChallenge(Http01Challenge.TYPE);
        if (challenge == null) {
            return null;
        }
        // AcmeServlet answers requests for this token with these bytes. The entry stays until
        // removeChallengeResponse.
        String token = challenge.getToken();
        // keep the challenge response available for the token until the challenge is done
        AcmeServlet.CHALLENGE_RESPONSES.put(token, challenge.getAuthorization().getBytes());
        return challenge;
    }

    /**
     * Removes the challenge. To be used when you no longer need the token to be available for challenge checks.
     *
     * @param challenge The challenge to remove.
     */
    public void removeChallengeResponse(Http01Challenge challenge) {
        String token = challenge.getToken();
        AcmeServlet.CHALLENGE_RESPONSES.remove(token);
    }
}
