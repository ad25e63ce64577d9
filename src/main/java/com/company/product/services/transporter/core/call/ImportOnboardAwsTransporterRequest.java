package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Import the transporter that runs on the AWS instance the server itself was launched on; in the background when
 * async, reporting through the request's callback.
 */
public class ImportOnboardAwsTransporterRequest extends AsyncSupportedRequest {
}
