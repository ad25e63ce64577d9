package com.company.product.services.util.expert.localization.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class UpdateLocalizationLocalizationModuleRequest {

    /**
     * Same fields as the create request, plus the identifier of the module to update.
     */
    private String identifier;

    private String locale;

    private String displayName;

    private String name;

    private String description;

    private String copyright;

}
