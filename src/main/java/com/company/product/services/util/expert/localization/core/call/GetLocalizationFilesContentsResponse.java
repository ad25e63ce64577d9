/*
 * Mutable holder of a list of keys and a list of values; each setter returns this instance for
 * chaining.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetLocalizationFilesContentsResponse {

    private List<String> keys;
    private List<String> values;

}
