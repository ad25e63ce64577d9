/*
 * Holds the inputs of an export request as a mutable bean. Lombok supplies accessors, equals and
 * hashCode, and the chained setters return this instance. The toString is written by hand.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.FileRecoverPathObjects;
import com.company.product.services.flr.core.call.ItemExportRequest;

import java.util.List;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

@Data
@Setter
@Accessors(chain = true)
public class ExportRequestDto {

    private ItemExportRequest.LOCATION location;
    private String sessionUuid;
    private String boVid;
    private List<String> paths;
    private String path;
    private List<FileRecoverPathObjects> pathObjects;
    private CredentialDto credentialDto;
    private String advancedOptions;
    private String resultingFilename;
    private Integer clientTimeOffsetToUtc;

    @Override
    public String toString() {
        return "ExportRequestDto{" +
                "location=" + location +
                ", sessionUuid='" + sessionUuid + '\'' +
                ", boVid=" + boVid +
                ", paths=" + paths +
                ", pathObjects=" + pathObjects +
                ", path='" + path + '\'' +
                ", credentialDto=" + credentialDto +
                ", advancedOptions='" + advancedOptions + '\'' +
                ", resultingFilename='" + resultingFilename + '\'' +
                ", clientTimeOffsetToUtc=" + clientTimeOffsetToUtc +
                '}';
    }

}
