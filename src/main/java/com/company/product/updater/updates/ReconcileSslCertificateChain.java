/*
 * Asks CertificateUtils to check the server certificate, private key and CA file, using the key
 * password read from the Tomcat config. The resulting three-way state decides whether
 * TomcatSslConfigEditor is given the relative chain path, null, or nothing at all.
 */
package com.company.product.updater.updates;

import com.company.product.PlatformConstants;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.certificate.IssuerChainState;
import com.company.product.utils.tomcat.TomcatSslConfigEditor;
import com.company.product.utils.web.WebUtils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the intermediate CA chain file declaration in the server-windows.xml
 * Apache Tomcat SSL config in sync with the installed server certificate.
 * Only runs when Apache Tomcat uses APR. If the chain cannot be checked against
 * the installed certificate, the declaration is left as it is.
 */
public final class ReconcileSslCertificateChain {
    /**
     * Private, as only the static run method is meant to be used.
     */
    private ReconcileSslCertificateChain() {
    }

    public static void run() {
        if (!WebUtils.isUsingApr()) {
            return;
        }

        Logger logger = LogManager.getLogger("Main");
        File configFile = new File("tomcat/conf/server-windows.xml");

        try {
            IssuerChainState state = CertificateUtils.inspectIssuerChain(
                new File(PlatformConstants.CERT_SERVER[0]),
                new File(PlatformConstants.CERT_SERVER_PRIVATE[0]),
                TomcatSslConfigEditor.getKeyPassword(configFile),
                new File(PlatformConstants.CERT_SERVER_CA[0])
            );

            // Returns before any edit, so an undecided check never changes the file.
            if (state == IssuerChainState.UNDETERMINED) {
                logger.warn(
                    "Leaving the SSL certificate chain declaration in {} as it is: {} could " +
                    "not be checked against the installed certificate.",
                    configFile.getAbsolutePath(), PlatformConstants.CERT_SERVER_CA[0]
                );
                return;
            }

            // Only USABLE passes a chain file, the relative path; UNUSABLE passes null, which the
            // log below reports as "none".
            String chainFile = (state == IssuerChainState.USABLE) ?
                PlatformConstants.CERT_SERVER_CA_RELATIVE[0] :
                null;

            // A true result is logged as a change; a false one is silent.
            if (TomcatSslConfigEditor.applyChainFile(configFile, chainFile, false)) {
                logger.info(
                    "Updated the SSL certificate chain declaration in {}, chain file: {}",
                    configFile.getAbsolutePath(), (chainFile == null) ? "none" : chainFile
                );
            }

            // Logged whether or not the file changed, so it repeats on each run while the CA file
            // stays unusable.
            if (state == IssuerChainState.UNUSABLE) {
                logger.warn(
                    "Ignoring {}: it does not carry a usable issuer chain for the installed " +
                    "certificate. The web interface serves the certificate without a chain.",
                    PlatformConstants.CERT_SERVER_CA[0]
                );
            }
        } catch (Throwable t) {
            // Failures are only logged, never propagated
            logger.warn(
                "Cannot reconcile the SSL certificate chain in " + configFile.getAbsolutePath(), t
            );
        }
    }
}
