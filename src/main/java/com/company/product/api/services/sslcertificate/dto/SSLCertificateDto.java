package com.company.product.api.services.sslcertificate.dto;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A certificate as the console shows it: subject and issuer common names, serial (decimal),
 * validity, days left, the server's clock, the SHA fingerprint and the queue certificate type.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SSLCertificateDto {

    private String issuedBy;
    private String issuedTo;
    private String serialNumber;
    private DateTime notBefore;
    private DateTime notAfter;
    private long expireDays;
    private DateTime serverTime;
    private String fingerprint;
    private String queueCertificateType;
}
