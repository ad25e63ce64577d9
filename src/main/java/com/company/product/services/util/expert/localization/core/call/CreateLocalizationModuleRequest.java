package com.company.product.services.util.expert.localization.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateLocalizationModuleRequest {

    /**
     * With chain = true the Lombok setters return this, so a request can be built in a single
     * expression.
     */
    private String locale;

    private String displayName;

    private String name;

    private String description;

    private String copyright;

}
