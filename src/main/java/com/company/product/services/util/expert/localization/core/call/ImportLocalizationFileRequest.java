/*
 * Immutable request to import one file, carrying an identifier, a path, the file and a merge
 * choice between the English and the current localization; constructor arguments follow field
 * order.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ImportLocalizationFileRequest {

    public static enum MERGE_TYPE {

        WITH_ENGLISH_LOCALIZATION,

        WITH_CURRENT_LOCALIZATION,
    }

    private String identifier;

    private String path;

    private MERGE_TYPE mergeType;

    private File file;

}
