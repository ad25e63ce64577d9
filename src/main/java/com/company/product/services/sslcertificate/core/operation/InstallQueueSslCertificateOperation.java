package com.company.product.services.sslcertificate.core.operation;

import com.company.product.PlatformConstants;
import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.SslCertificateServiceException;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiredAlarm;
import com.company.product.services.sslcertificate.core.event.SslIntermediateCertificateExpiresAlarm;
import com.company.product.services.sslcertificate.queue.model.QueueCertificate;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.certificate.CertificateChain;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.tomcat.CustomCatalina;
import com.company.product.utils.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Installation of SSL certificate that will not immediately replace the existing certificate
 * but rather store it as a queued; if the current certificate expires, the queued replacement
 * will be restored automatically.
 */
@Component
public class InstallQueueSslCertificateOperation extends AbstractInstallSslCertificateOperation {

    /**
     * True if the queued SSL certificate feature was successful in determining
     * whether the certificate is actually expired.
     */
    private boolean certificateExpiryKnown;

    public InstallQueueSslCertificateOperation(@Qualifier("AlerterMain") Alerter alerter,
                                               GenericResolver gr,
                                               SslCertificateService sslCertificateService,
                                               MspConnectionService mspConnectionService) {
        super(alerter, gr, sslCertificateService, mspConnectionService);
    }

    /**
     * Main method which performs the certificate queue operation.
     * 
     * @param request
     * is the input data which describes the core data which was
     * fed through the API method for the queued SSL certificate operation.
     */
    public void run(InstallSslCertificateRequest request) throws SslCertificateServiceException {

        // Initialize for the job
        String failureReason = null;
        boolean started = false;
        try {
            // The RUNNING check and the switch to RUNNING share one hold of STATE_LOCK, so two
            // callers cannot both pass the check. The nested updateState takes the same monitor
            // again, which Java allows for the holding thread.
            synchronized(STATE_LOCK) {
                ensureValidStateForCreate();
                updateState(InstallState.STATE.RUNNING, null);
                started = true;
            }
            // Log that we are starting this operation
            alerter.l7info("sslcertificate.info", new Object[] {
                    CertificateUtils.certInfo(request.getCertificateFile(), request.getIntermediateCertificateFile())
            });

            // Synchronized with all SSL certificate actions
            synchronized(INSTALL_LOCK) {
                // Validating parameters make sure everything is checked
                // before anything get commit into storage
                CertificateChain chain = assertValidParameters(request);

                // Before going through with the install,
                // document issuers we may discard
                logDiscardedCertificates(chain);

                // Based on the installation path, we chose either a store operation for
                // APR-based SSL or a direct keystore-file operation for NIO SSL.
                if(WebUtils.isUsingApr())
                    installQueuedCertificateForApr(request, chain); // Try installing APR certificate
                else
                    installQueuedCertificateForNonApr(request, chain); // Try installing Keystore-based certificate
            }
        } catch(Throwable t) {
            // Note the failure such that we can pass it onto a state update
            failureReason = getDescription(t);
            // Any Throwable, including an Error, is wrapped. The finally block still runs first,
            // so the FAILED state and the temp file deletion happen before the exception reaches
            // the caller.
            throw new SslCertificateServiceException(t);
        } finally {
            // Determine success
            InstallState.STATE state;
            // Success is judged only by whether a failure reason was recorded in the catch block.
            if(failureReason != null) {
                state = InstallState.STATE.FAILED;
            } else {
                state = InstallState.STATE.SUCCEEDED;
            }

            // If the private key file comes as supplied input, deleted
            // since it is no longer necessary
            if(request.getPrivateKeyFile() != null)
                FileUtils.deleteQuietly(request.getPrivateKeyFile());

            // If the certificate file came as supplied input, delete
            // the given temp files sinces those are temp files lying about as well
            if(request.getCertificateFile() != null)
                FileUtils.deleteQuietly(request.getCertificateFile());

            // If there is an intermediate certificate file, delete this as well
            if(request.getIntermediateCertificateFile() != null)
                FileUtils.deleteQuietly(request.getIntermediateCertificateFile());

            // Cache the current state such that we can have
            // the core state maintained for the client
            if(started)
                updateState(state, failureReason);
        }
    }

    /**
     * Queue the given certificate chain and private key for a later restore.
     * The certificate, private key and chain are stored as PEM bytes together
     * with a keystore built from them.
     *
     * @param request
     * is the request we are trying to accomplish.
     *
     * @param chain
     * are the certificates we are given to install.
     */
    private void installQueuedCertificateForNonApr(InstallSslCertificateRequest request,
                                          CertificateChain chain)
            throws IOException {

        // Get the current to later disable it
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        // Only one queued entry may be enabled, because lookups go through getSingleByAttribute on
        // enabled=true. The old entry is disabled before the new one is saved so that two enabled
        // rows never exist. The catch block re-enables it if the new entry cannot be built.
        if(currentQueueCert != null) {
            currentQueueCert.setEnabled(false); // Disable current
            gr.save(currentQueueCert);
        }

        // Use no password, if we are given the empty string
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null :
                request.getPrivateKeyPassword();

        // Temporary files for the PEM data and the keystore,
        // deleted when finished
        File tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
        // These temp files are created before the try, so only files that were actually created
        // reach the finally block.
        File tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
        File tempCaFile = File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue");
        File tempKeystoreFile = File.createTempFile(TEMP_KEYSTORE_FILE_PREFIX, ".queue");
        // The keystore alias "tomcat" and password "keystore-password" must match the ones
        // assertRestorableAsKeyStore uses to load the stored bytes. Otherwise a queued entry saved
        // here could never be restored.
        try {

            // Produce an unencrypted private key PEM
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);

            // Write the input chain as certificate and CA PEM files
            CertificateUtils.writeChainAsPem(chain,tempCertFile,tempCaFile);

            // Build the keystore from the PEM files on a temporary file
            CertificateUtils.createKeyStoreWith("tomcat", "keystore-password", tempKeystoreFile.getAbsolutePath(),
                    tempCertFile.getAbsolutePath(), tempKeyFile.getAbsolutePath(), null, chain.hasIssuers() ?
                    tempCaFile.getAbsolutePath() : null);

            // Prepare the queued certificate object
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(null)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(chain.hasIssuers() ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(FileUtils.readFileToByteArray(tempKeystoreFile));

            // Execute the install saving action
            gr.save(queueCert);

            // Log accordingly when we finish the operation
            alerter.l7info("sslcertificate.queued.saved.in.database",
                    new Object[]{ false,
                            queueCert.getId()
                    });
        } catch(Throwable t) {
            // roll back the current queued certificate
            if(currentQueueCert != null) {
                // The previous entry becomes the enabled queued certificate again, with a fresh
                // updated time, so a later restore still has something to fall back on.
                currentQueueCert.setEnabled(true); // Enable current certificate = rollback
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);

                alerter.warn("sslcertificate.queued.installation.rollback",
                        new Object[]{ false,
                                currentQueueCert.getId()
                        });
            }

            // No luck this time around. Alert accordingly
            throw new IOException(t);
        } finally {

            // Delete all the temp files
            FileUtils.deleteQuietly(tempCertFile);
            // The key temp file holds the private key unencrypted, so it is removed on both
            // success and failure.
            FileUtils.deleteQuietly(tempKeyFile);
            FileUtils.deleteQuietly(tempKeystoreFile);
            FileUtils.deleteQuietly(tempCaFile);
        }
    }

    /**
     * Get the queue SSL certificate. This is a certificate that will be used as backup
     * in case the current certificate becomes expired.
     * 
     * @return
     * the current queued certificate, if one is preserved.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public QueueCertificate getQueueSslCertificate() {
        // Return the single currently enabled certificate
        return gr.getSingleByAttribute(QueueCertificate.class,
                null, "enabled", true);
    }

    /**
     * Determine whether the currently installed certificate is expired.
     *
     * @return
     * true if the certificate is expired.
     */
    private boolean isInstalledCertificateExpired() {

        // If the expiry cannot be determined, report the certificate as not expired.
        // We keep an internal trait indicating whether we were actually able to determine
        // the truth in the matter.
        try {
            // This is set before the read, so reaching the return means the expiry was actually
            // determined. The caller reads this field right after the call, inside INSTALL_LOCK.
            certificateExpiryKnown = true;
            // Uses a strict before-now comparison, so a certificate whose notAfter equals the
            // current instant still counts as valid.
            return sslCertificateService.getCurrentSslX509Certificate()
                    .getNotAfter().before(new Date());
        }
        catch(Throwable t) {
            certificateExpiryKnown = false;
            alerter.error(t);
            // An unreadable certificate is reported as not expired, so no restore happens when the
            // expiry cannot be determined.
            return false;
        }
    }

    /**
     * Delete a chain file if it exists.
     *
     * @param caFile
     * is the CA file to delete.
     *
     * @throws IOException
     * in case it fails to be deleted.
     */
    private void deleteChainFile(File caFile) throws IOException {
        // A missing file is not an error. Only a failed delete of an existing file throws.
        if(caFile.exists() && !caFile.delete())
            throw new IOException("Cannot remove the previous certificate chain file " +
                    caFile.getAbsolutePath());
    }

    /**
     * Queue the given certificate chain and private key as PEM data
     * for a later restore with APR-based SSL.
     * 
     * @param request
     * are the input certificate data which will go into the temporary stores.
     *
     * @param chain
     * are the certificates we are to install on the core stores.
     */
    private void installQueuedCertificateForApr(InstallSslCertificateRequest request,
                                                CertificateChain chain)
            throws IOException {

        // Get the current to later disable it
        QueueCertificate currentQueueCert = getQueueSslCertificate();
        if(currentQueueCert != null) {
            currentQueueCert.setEnabled(false); // Disable current
            gr.save(currentQueueCert);
        }

        // Use no password, if we are given the empty string
        String sslCertKeyPass = StringUtils.isEmpty(request.getPrivateKeyPassword()) ? null :
                request.getPrivateKeyPassword();

        // Temporary files for the PEM data, deleted when finished
        File tempCertFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
        File tempKeyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
        File tempCaFile = File.createTempFile(TEMP_CA_FILE_PREFIX, ".queue");
        try {

            // Produce an unencrypted private key PEM
            CertificateUtils.copyPrivateKeyFileAsPem(request.getPrivateKeyFile(), tempKeyFile, sslCertKeyPass);

            // Write the input chain as certificate and CA PEM files
            CertificateUtils.writeChainAsPem(chain,tempCertFile,tempCaFile);

            // Prepare the queued certificate object
            QueueCertificate queueCert = new QueueCertificate()
                    .setName(NEW_CERT_NAME)
                    .setDescription(NEW_CERT_DESCRIPTION)
                    .setPassword(null)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.NEW_CERTIFICATE)
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setEnabled(true)
                    .setCertificatePem(FileUtils.readFileToByteArray(tempCertFile))
                    .setPrivateKeyPem(FileUtils.readFileToByteArray(tempKeyFile))
                    .setIntermediateCaPem(chain.hasIssuers() ? FileUtils.readFileToByteArray(tempCaFile) : null)
                    .setKeystoreData(null);

            // Execute the install saving action
            gr.save(queueCert);

            // Log accordingly when we finish the operation
            alerter.l7info("sslcertificate.queued.saved.in.database",
                    new Object[]{ true,
                            queueCert.getId()
                    });
        } catch(Throwable t) {

            // roll back the current queued certificate
            if(currentQueueCert != null) {
                currentQueueCert.setEnabled(true); // Enable current certificate = rollback
                currentQueueCert.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(currentQueueCert);

                alerter.warn("sslcertificate.queued.installation.rollback",
                        new Object[]{ true,
                                currentQueueCert.getId()
                        });
            }

            // No luck this time around. Alert accordingly
            throw new IOException(t);
        } finally {

            // Delete all the temp files
            FileUtils.deleteQuietly(tempCertFile);
            FileUtils.deleteQuietly(tempKeyFile);
            FileUtils.deleteQuietly(tempCaFile);
        }
    }

    /**
     * Restore queued certificate if the current certificate has expired.
     */
    public void restoreQueueSslCertificates() {
        try {
            // Lock the critical section while restoring certificates
            boolean restored;
            // The expiry check and the restore run under INSTALL_LOCK. This keeps them from
            // interleaving with run() swapping the enabled queued entry.
            synchronized(INSTALL_LOCK) {

                // If the currently installed SSL certificate
                // is not expired, do nothing
                if(!isInstalledCertificateExpired()) {
                    // certificateExpiryKnown was set by the isInstalledCertificateExpired call
                    // just above, so it tells "still valid" apart from "could not tell".
                    alerter.l7warn(certificateExpiryKnown ? "sslcertificate.queue.restore.no.longer.needed" :
                            "sslcertificate.queue.restore.expiry.unknown");
                    return;
                }

                // Perform the operations required to restore the certificate.
                // According to the SSL operation mode, this may involve multi-file writes,
                // or direct keystore interaction.
                restored = WebUtils.isUsingApr() ?
                        restoreQueuedCertificateForApr() : restoreQueuedCertificateForNonApr();
            }

            // If nothing was restored, get back immediately
            if(!restored)
                return;

            // Tell MSP what is going on and then, announce to everyone
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));
            // The MSP restart and the alarm changes happen outside the lock, and only when a
            // restore actually replaced the certificate.
            alerter.alarmInfo(EventConstants.SOURCE.ICT,
                    new InstallNewSslCertEvent(BasicAccountInfo.create().getTenantIdentifier()));

            // Purge all certificate-related alarms
            alerter.dismissAlarmsWithName(SslCertificateExpiresAlarm.class,
                    SslCertificateExpiredAlarm.class,
                    SslIntermediateCertificateExpiresAlarm.class,
                    SslIntermediateCertificateExpiredAlarm.class);

        } catch(Throwable t) {
            // Restore failures are logged here and never propagate to the caller.
            alerter.error(t);
        }
    }

    /**
     * Restore the certificates required to boot APR-based SSL.
     *
     * @return
     * true if the restore operation succeeded.
     *
     * @throws IOException
     * in case the given queued certificate does not have PEM data sufficient for a restore operation.
     */
    private boolean restoreQueuedCertificateForApr() throws IOException {

        // Get the current certificate, we are not allowed to do this if we have
        // not got a queued certificate to fall back onto
        QueueCertificate queueCertActive = getQueueSslCertificate();
        // With no enabled queued entry this returns false rather than throwing, so the caller
        // skips the MSP restart and the alarm changes.
        if(queueCertActive == null) {
            alerter.l7warn("sslcertificate.restore.failed.no.queue.cert");
            return false;
        }

        // Assert that the queued certificate has content
        assertRestorableAsPem(queueCertActive);

        // In case we are using an Intermediate certificate,
        // we would like to copy this over to a safe place in the filesystem
        String sslCaCertPathRelative = queueCertActive.getIntermediateCaPem() != null ?
                PlatformConstants.CERT_SERVER_CA_RELATIVE[0] : null;

        // Target files of the installed certificate and the server configuration
        File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        // This path must stay identical to the one snapshotted below. Otherwise the config update
        // would not be rolled back on failure.
        File configFile = new File("tomcat/conf/server-windows.xml");

        // Obtain Catalina and capture the current certificate state
        // such that it can be rolled back
        CustomCatalina catalina = Bootstrap.getCatalina();
        // The argument is true here for APR and false in the keystore-based restore. The captured
        // state is what rollback reinstates on the running connector.
        CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(true));

        // Initialize a partial-move transaction of the certificate files
        SslCertificateTransaction transaction = new SslCertificateTransaction();
        try {

            // Snapshot the state of relevant artifacts such that
            // we can rollback in case of a failure
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            transaction.snapshot("tomcat/conf/server-windows.xml");

            // Install the files that are stored in blob form as PEM files
            FileUtils.writeByteArrayToFile(certFile,queueCertActive.getCertificatePem());
            FileUtils.writeByteArrayToFile(keyFile,queueCertActive.getPrivateKeyPem());
            // Without an intermediate, an existing CA file is removed so that a chain belonging to
            // the previous certificate is not served with the restored one.
            if(queueCertActive.getIntermediateCaPem() != null)
                FileUtils.writeByteArrayToFile(caFile,queueCertActive.getIntermediateCaPem());
            else
                deleteChainFile(caFile);

            // Update the server configuration and replace the running connector
            // with an APR one that uses the new certificate
            updateConfig(configFile,sslCaCertPathRelative);
            // A null relative CA path means the connector is set up without an intermediate chain.
            catalina.replaceAprSecureConnector(sslCaCertPathRelative);

            // Since we actually performed the restore operation of the queue SSL certificate,
            // we must disable this certificate
            queueCertActive.setEnabled(false);
            // The entry is disabled only after the connector has been replaced. If this save
            // fails, rollback reverts files and connector, and the entry stays enabled for another
            // attempt.
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(queueCertActive);

            // Log the core action of the restore
            alerter.l7info("sslcertificate.queue.restore.success",
                    new Object[]{true,
                            queueCertActive.getId()
                    });
            return true;
        } catch(Throwable t) {
            // Rollback transaction file moves and also any current connector state
            rollback(transaction, catalina, certificateState);

            // Log the fact that the restore failed along with the attempted rollbacks
            alerter.l7info("sslcertificate.queue.restore.failed",
                    new Object[]{true,
                            queueCertActive.getId()
                    });
            // The rollback has already run at this point. The wrapped exception ends up logged by
            // restoreQueueSslCertificates.
            throw new IOException(t);
        }
        finally {
            // Clean up the transaction
            cleanup(transaction);
        }
    }

    /**
     * Assert that the given queued certificate has sufficient PEM data to be
     * restorable as a PEM-based certificate chain.
     *
     * @param queueCertificate
     * is the queued certificate to assert.
     *
     * @throws java.io.IOException
     * in case the queued certificate has insufficient data to be restored as a PEM-based certificate.
     */
    private void assertRestorableAsPem(QueueCertificate queueCertificate)
            throws IOException {

        // Check certificate and private key chunks are available
        if(ArrayUtils.isEmpty(queueCertificate.getCertificatePem()) ||
                ArrayUtils.isEmpty(queueCertificate.getPrivateKeyPem()))
            throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                    queueCertificate.getId()));
    }

    /**
     * Assert that the given queued certificate has sufficient keystore data to be
     * restorable as a keystore-based certificate chain.
     *
     * @param queueCertificate
     * is the queued certificate to assert.
     *
     * @throws java.io.IOException
     * in case the queued certificate has insufficient data to be restored as a keystore-based certificate.
     */
    private void assertRestorableAsKeyStore(QueueCertificate queueCertificate)
        throws IOException {

        // Check the keystore data is available
        byte[] keystoreData = queueCertificate.getKeystoreData();
        // isEmpty covers both null and zero-length keystore data.
        if(ArrayUtils.isEmpty(keystoreData))
            throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                    queueCertificate.getId()));

        // Obtain the JKS keystore straight from the persisted object
        // and check that the tomcat key is available
        try(InputStream stream = new ByteArrayInputStream(keystoreData)) {
            // Type, password and alias must match those used when the keystore bytes were written:
            // createKeyStoreWith on install and createDefaultKeyStore on generation. A
            // certificate-only entry under "tomcat" fails this check, because a key entry is
            // required.
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("JKS");
            keyStore.load(stream, "keystore-password".toCharArray());
            if(!keyStore.isKeyEntry("tomcat")) {
                // The keystore is there, but no tomcat key
                throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                        queueCertificate.getId()));
            }
        }
        catch(IOException e) {
            // Just forward the exception
            throw e;
        }
        catch(Throwable t) {
            // In case parsing produced an error, we know the keystore is somehow faulty
            // and thus we cannot continue
            throw new IOException(Lang.get("sslcertificate.queue.restore.incomplete",
                    queueCertificate.getId()), t);
        }
    }


    /**
     * Restore the certificates required to boot keystore-based SSL.
     *
     * @return
     * true if the restore operation succeeded.
     *
     * @throws IOException
     * in case the given queued certificate does not have keystore data sufficient for a restore operation.
     */
    private boolean restoreQueuedCertificateForNonApr() throws IOException {

        // Get the current certificate, we are not allowed to do this if we have
        // not got a queued certificate to fall back onto
        QueueCertificate queueCertActive = getQueueSslCertificate();
        if(queueCertActive == null) {
            alerter.l7warn("sslcertificate.restore.failed.no.queue.cert");
            return false;
        }

        // Assert that the queued certificate has content
        assertRestorableAsKeyStore(queueCertActive);

        // Target files of the installed certificate;
        // the PEM files as well as the keystore need to be rolled out and installed
        File certFile = new File(PlatformConstants.CERT_SERVER[0]);
        File keyFile = new File(PlatformConstants.CERT_SERVER_PRIVATE[0]);
        File caFile = new File(PlatformConstants.CERT_SERVER_CA[0]);
        File keystoreFile = new File(PlatformConstants.CERT_KEYSTORE[0]);

        // Obtain Catalina and capture the current certificate state
        // such that it can be rolled back
        CustomCatalina catalina = Bootstrap.getCatalina();
        // false selects the non-APR managed certificate, matching the keystore-based connector
        // replaced below.
        CustomCatalina.SslCertificateState certificateState = CustomCatalina.captureSslCertificateState(catalina.findManagedCertificate(false));

        // Initialize a partial-move transaction of the certificate/keystore files
        // In case something fails, we wish to perform a rollback of the existing current
        // installed certificate
        SslCertificateTransaction transaction = new SslCertificateTransaction();
        try {

            // Snapshot the state of relevant artifacts such that
            // we can rollback in case of a failure
            transaction.snapshot(PlatformConstants.CERT_SERVER[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_PRIVATE[0]);
            transaction.snapshot(PlatformConstants.CERT_SERVER_CA[0]);
            // The keystore is snapshotted together with the PEM files, so rollback reverts all of
            // them as one set.
            transaction.snapshot(PlatformConstants.CERT_KEYSTORE[0]);

            // Install the PEM files if present
            if(queueCertActive.getCertificatePem() != null) FileUtils.writeByteArrayToFile(certFile,queueCertActive.getCertificatePem());
            if(queueCertActive.getPrivateKeyPem() != null) FileUtils.writeByteArrayToFile(keyFile,queueCertActive.getPrivateKeyPem());
            if(queueCertActive.getIntermediateCaPem() != null)
                FileUtils.writeByteArrayToFile(caFile,queueCertActive.getIntermediateCaPem());
            else
                deleteChainFile(caFile);

            // Write the keystore atomically onto the live keystore position
            CertificateUtils.writeFileAtomically(keystoreFile, queueCertActive.getKeystoreData());

            // Replace the secure connector such that the new certificate is used
            catalina.replaceSecureConnector();

            // Since we actually performed the restore operation of the queue SSL certificate,
            // we must disable this certificate
            queueCertActive.setEnabled(false);
            // Disabling happens only after the connector switch succeeded, matching the APR
            // restore.
            queueCertActive.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(queueCertActive);

            // Log the core action of the restore
            alerter.l7info("sslcertificate.queue.restore.success",
                    new Object[]{false,
                            queueCertActive.getId()
                    });
            // Only this path leads the caller to restart MSP and dismiss the expiry alarms.
            return true;
        } catch(Throwable t) {
            // Rollback transaction file moves and also any current connector state
            rollback(transaction, catalina, certificateState);

            // Log the fact that the restore failed along with the attempted rollbacks
            alerter.l7info("sslcertificate.queue.restore.failed",
                    new Object[]{false,
                            queueCertActive.getId()
                    });
            // Files and connector were rolled back above, and the queued entry is still enabled.
            throw new IOException(t);
        }
        finally {
            // Clean up the transaction
            cleanup(transaction);
        }
    }

    /**
     * Generate a new Queue Self-Signed Certificate in the database.
     * <uL>
     *     <li>Check if the queued certificate is already exist to ensure a default instance of certificate is only created one and only time.</li>
     * </uL>
     */
    public void generateQueuedSslCertificate() {
        // Subject and issuer are the same CN built from the product's company name, which makes
        // the generated certificate self-signed.
        String companyName = VersionService.getProductVersion().getCompany();
        boolean isUsingApr = WebUtils.isUsingApr();
        String certSubject = MessageFormat.format("CN={0}", companyName);
        String certIssuer = MessageFormat.format("CN={0}", companyName);
        File certFile = null;
        File keyFile = null;
        File keystoreFile = null;
        try {

            // Temporary files for the generated certificate, key and keystore
            certFile = File.createTempFile(TEMP_CERT_FILE_PREFIX, ".queue");
            keyFile = File.createTempFile(TEMP_KEY_FILE_PREFIX, ".queue");
            // For APR no keystore file is created. keystoreFile is only dereferenced in the
            // non-APR branches.
            keystoreFile = isUsingApr ? null :
                    File.createTempFile(TEMP_KEYSTORE_FILE_PREFIX, ".queue");

            // Generate a self-signed certificate and private key for APR,
            // otherwise a keystore holding them
            if (isUsingApr)
                CertificateUtils.createDefaultCertificateAndPrivateKey(certSubject, certIssuer, certFile.getAbsolutePath(),
                        keyFile.getAbsolutePath(),
                        "root");
            else
                CertificateUtils.createDefaultKeyStore("tomcat", "keystore-password",
                        keystoreFile.getAbsolutePath(),
                        certSubject, certIssuer,
                        "root");

            // Prepare the queued certificate object
            QueueCertificate queuedCert = new QueueCertificate()
                    .setName(SELF_SIGNED_NAME)
                    .setDescription(SELF_SIGNED_DESCRIPTION)
                    .setQueueCertificateType(QueueCertificate.QueueCertificateType.SELF_SIGNED)
                    .setEnabled(true)
                    .setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setCertificatePem((isUsingApr ? FileUtils.readFileToByteArray(certFile) : null))
                    .setPrivateKeyPem((isUsingApr ? FileUtils.readFileToByteArray(keyFile) : null))
                    .setIntermediateCaPem(null)
                    .setKeystoreData((!isUsingApr ? FileUtils.readFileToByteArray(keystoreFile) : null))
                    .setPassword(null);

                // Synchronized with all SSL certificate actions
                synchronized(INSTALL_LOCK) {
                    // Performs the queued certificate save operation, if only there is no already exist
                    if (isQueueSslCertificateExist()) {
                        // The existence check runs under INSTALL_LOCK right before the save, so
                        // concurrent generators or installs cannot both add an enabled entry.
                        // Material generated outside the lock is simply dropped when an entry
                        // already exists. Any enabled entry counts, not only a self-signed one.
                        alerter.l7info("sslcertificate.queued.selfsigned.skipped");
                        return;
                    }
                    else
                        gr.save(queuedCert);
                }

            // Log accordingly when we finish the operation
            alerter.l7info("sslcertificate.queued.selfsigned.generated",
                    new Object[]{(isUsingApr ? "APR" : "Non-APR")});
        }
        catch (Exception e) {
            // Generation failures are logged and never thrown, so callers cannot tell whether an
            // entry was created.
            alerter.error("sslcertificate.queued.selfsigned.failed",
                    new Object[]{e});
        }
        finally {
            // Delete all the temp files
            FileUtils.deleteQuietly(certFile);
            FileUtils.deleteQuietly(keyFile);
            FileUtils.deleteQuietly(keystoreFile);
        }
    }

    /**
     * Ensure that the current queued certificate state was valid <b>before</b>
     * we accept a state transition of "running".
     *
     * @throws SslCertificateServiceException
     * in case there already was a certificate operation running
     */
    private void ensureValidStateForCreate()
            throws SslCertificateServiceException {
        // Only allow state transition if the operation is not running
        if(InstallState.STATE.RUNNING.equals(INSTALL_STATE.getState())) {
            // Only RUNNING blocks a new operation. Terminal and ABSENT states both allow a new
            // run.
            String message = Lang.get("sslcertificate.install.already.running");
            throw new SslCertificateServiceException(message);
        }
    }

    /**
     * Check if the current queued SSL certificate exist.
     * <p> A boolean value was returned.</p>
     *
     * @return
     * true if the current SSL certificate exist, otherwise false.
     */
    public boolean isQueueSslCertificateExist() {
        // Existence means an enabled entry is present. Disabled, already restored entries do not
        // count.
        QueueCertificate queueCertificate = getQueueSslCertificate();
        return (queueCertificate != null);
    }

    /**
     * Get the current state of the install operation.
     * @return 
     * cached state for which the queued SSL certificate operation is currently at.
     */
    public InstallState getState() {
        // Read the state under the state lock
        synchronized(STATE_LOCK) {
            // Return the single cached state of the queued SSL certificate state machine
            return INSTALL_STATE;
        }
    }

    /**
     * Update the state of the queued SSL certificate state machine.
     *
     * @param state
     * is the state to update onto the state machine.
     *
     * @param failureReason
     * is the reason for why the state machine failed.
     */
    public void updateState(InstallState.STATE state, @N String failureReason) {
        // Update the state under the state lock
        synchronized(STATE_LOCK) {
            // Update the state and possible failure reason of the current state machine
            INSTALL_STATE.setState(state).setFailureReason(failureReason);
        }
    }

    /**
     * Dismiss the current queued SSL certificate state if the current state indicates that
     * the state machine is terminal.
     */
    public void dismissState() {
        synchronized(STATE_LOCK) {
            // Only terminal states are cleared to ABSENT. A RUNNING operation is left untouched.
            // The nested updateState re-enters STATE_LOCK on the same thread.
            if(INSTALL_STATE.getState().isTerminal())
                updateState(InstallState.STATE.ABSENT, null);
        }
    }

    // ******************** CONSTANT PROVIDERS ********************

    public static final String TEMP_CERT_FILE_PREFIX = "queued-cert";
    /**
     * Prefixes for the temp files created in this class. Suffixes are always ".queue".
     */
    public static final String TEMP_KEY_FILE_PREFIX = "queued-key";
    public static final String TEMP_CA_FILE_PREFIX = "queued-ca";
    public static final String TEMP_KEYSTORE_FILE_PREFIX = "queued-keystore";

    public static final String SELF_SIGNED_NAME = "Self-Signed Certificate";
    public static final String SELF_SIGNED_DESCRIPTION = "Auto-generated self signed queued certificate";
    /**
     * The name and description stored on entries queued through run(). The SELF_SIGNED pair marks
     * generated entries.
     */
    public static final String NEW_CERT_NAME = "New queue certificate";
    public static final String NEW_CERT_DESCRIPTION = "Certificate installation queued for future restore";

    // The current state machine state of queued SSL certificate operation;
    // only one such instance is kept
    private static final InstallState INSTALL_STATE = new InstallState();

    // The state lock protects the state machine
    private static final Object STATE_LOCK = new Object();
}
