package com.company.product.services.reboot.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.ToString;

/**
 * Restarts the product's services: running activities are stopped first, then the platform's
 * restart script runs.
 */
@ToString(callSuper = true)
public class StartRebootRequest extends AsyncSupportedRequest {
}
