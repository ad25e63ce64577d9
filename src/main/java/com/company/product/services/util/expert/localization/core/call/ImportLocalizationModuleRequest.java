/*
 * Mutable, chainable request to import a localization module from a file, with an import mode of
 * AUTO or FORCE_UPGRADE and a choice to always delete or always keep the source file.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ImportLocalizationModuleRequest {

    public static enum IMPORT_MODE {

        AUTO,

        FORCE_UPGRADE,
    }

    public static enum DELETE_MODE {
        ALWAYS_DELETE, ALWAYS_KEEP
    }

    private IMPORT_MODE importMode;

    private DELETE_MODE sourceFileDeleteMode;

    private File file;

}
