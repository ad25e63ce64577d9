package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Represents the input parameters for the changeTransporterPort operation, serving as a data holder
 * for the necessary values required to perform the operation. It is a normal Java object (POJO)
 * that includes:
 *
 * <p>- Setters with return values: These setters allow for method chaining, enabling concise and
 * fluent code.
 *
 * <p>- No validation: This POJO does not perform any internal validation on the provided data.
 */
@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class ChangeTransporterPortRequest extends AsyncSupportedRequest {
  private TransporterHost transporter;
  /**
   * Primitive, so a request built without setting it carries port 0. No range check is made here.
   */
  private int newPort;
  private SshConnectionInfo connectionInfo;
}
