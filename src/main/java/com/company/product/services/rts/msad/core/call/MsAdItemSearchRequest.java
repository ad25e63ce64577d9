package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.ui.api.filter.TypedDataFilter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Search for Active Directory objects under a path of a session. A filter whose criteria hold the
 * DEFAULT_TYPE key is a plain file search of the mounted disks instead.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class MsAdItemSearchRequest extends Request {

    private String sessionUuid;
    private String path;
    private TypedDataFilter filter;
}
