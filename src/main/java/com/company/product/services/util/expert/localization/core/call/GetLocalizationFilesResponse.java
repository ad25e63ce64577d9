/*
 * Mutable, chainable response listing files. Each nested FileInfo is immutable: its all-arguments
 * constructor takes path, type and size in that order, and it exposes only getters.
 */
package com.company.product.services.util.expert.localization.core.call;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetLocalizationFilesResponse {

    @Getter
    @AllArgsConstructor
    public static class FileInfo {

        private String path;

        private ExpertLocalizationConstants.FILE_TYPE type;

        private long size;
    }

    private List<FileInfo> files;

}
