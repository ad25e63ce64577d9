package com.company.product.utils.certificate;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A server certificate (the leaf, whose key the server holds) with its issuers in order, leaf's
 * issuer first, and the supplied certificates that were left out.
 */
public final class CertificateChain {

    private final X509Certificate leaf;
    private final List<X509Certificate> issuers;
    private final List<X509Certificate> discarded;

    public CertificateChain(X509Certificate leaf, List<X509Certificate> issuers, List<X509Certificate> discarded) {
        this.leaf = leaf;
        this.issuers = issuers == null ? Collections.emptyList() : List.copyOf(issuers);
        this.discarded = discarded == null ? Collections.emptyList() : List.copyOf(discarded);
    }

    public X509Certificate getLeaf() {
        return leaf;
    }

    public List<X509Certificate> getIssuers() {
        return issuers;
    }

    public boolean hasIssuers() {
        return !issuers.isEmpty();
    }

    /** Supplied certificates that are not part of the chain (unrelated, duplicate, expired). */
    public List<X509Certificate> getDiscarded() {
        return discarded;
    }

    /** The subjects of the discarded certificates, joined with "; ". */
    public String getDiscardedSubjects() {
        return discarded.stream().map(c -> c.getSubjectX500Principal().getName()).collect(Collectors.joining("; "));
    }
}
