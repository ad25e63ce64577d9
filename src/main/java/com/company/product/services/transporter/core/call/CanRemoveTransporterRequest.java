package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * Represents the input parameters for the canRemoveTransporter operation, serving as a data holder
 * for the necessary values required to perform the operation. It is a normal Java object (POJO)
 * that includes:
 *
 * <p>- Setters with return values: These setters allow for method chaining, enabling concise and
 * fluent code.
 *
 * <p>- No validation: This POJO does not perform any internal validation on the provided data.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class CanRemoveTransporterRequest {
  /**
   * VIDs of elements that should be excluded from consideration when determining if a Transporter
   * host can be removed.
   */
  private List<String> skippedVidList;

  /**
   * The host whose removal is being checked. It stays null unless set.
   */
  private TransporterHost transporterHost;
  /**
   * Primitive, so it is false until set. skippedVidList has no default and stays null unless set.
   */
  private boolean fromMasterTenant;
}
