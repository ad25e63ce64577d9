package com.company.product.utils.certificate;

/**
 * What an installed CA (chain) file is worth for the installed server certificate.
 */
public enum IssuerChainState {
    /** The file holds issuers that chain up from the certificate. */
    USABLE,
    /** The file is missing, empty, unreadable or unrelated to the certificate. */
    UNUSABLE,
    /** The certificate or its key could not be read, so nothing can be said. */
    UNDETERMINED
}
