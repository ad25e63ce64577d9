package com.company.product.services.transporter.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Represents the output of the `checkTransporterCapabilities` operation, serving as a data holder
 * for the results of the operation. It is a normal Java object (POJO) that includes:
 *
 * <p>- @NoArgsConstructor: Automatically generates a constructor which takes no arguments.
 *
 * <p>- @Getter: Provides getter methods for all fields.
 *
 * <p>- @Setter: Provides chainable setter methods for all fields.
 *
 * <p>- @EqualsAndHashCode(callSuper = false): only the fields of this class are considered in the
 * `equals()` and `hashCode()` methods.
 *
 * <p>- No validation: This POJO does not perform any internal validation on the provided data.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CheckCapabilitiesResponse {
  /**
   * Both reasons start null, and toString, equals and hashCode cover only these two fields. A
   * caller has to handle null for either one.
   */
  private String repositoryReason;
  private String vmwareVsphereSupportReason;
}
