package com.company.product.services.branding.core.call;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An uploaded image to scale and keep in a branding session, in the bucket given by its index (0
 * background, 1 logo, 2 footer logo, 3 tenant logo, 4 bookmark icon). The service owns the
 * uploaded file once the request is accepted.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class AttachImageToSessionRequest extends AsyncSupportedRequest {

    private String sessionUuid;
    private Integer bucketIndex;
    private BrandingService.RESIZE_TYPE resizeType;
    private File file;
}
