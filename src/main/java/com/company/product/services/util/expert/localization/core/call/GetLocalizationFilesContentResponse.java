/*
 * Immutable holder of a list of keys and a list of values, both set once through the constructor.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class GetLocalizationFilesContentResponse {

    private List<String> keys;
    private List<String> values;

}
