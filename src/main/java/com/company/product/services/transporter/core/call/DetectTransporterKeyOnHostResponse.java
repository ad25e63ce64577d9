/*
 * Result of a key detection: whether the key was found on the host, and the key text. The flag
 * defaults to false and the key to null.
 */
package com.company.product.services.transporter.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter
@Getter
@NoArgsConstructor
public class DetectTransporterKeyOnHostResponse {
    private boolean presentOnHost;
    private String key;
}
