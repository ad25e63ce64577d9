/*
 * Holds data for a tape cartridge report: header info plus one entry per cartridge, each with its
 * savepoints and events. Lombok generates getters and setters, and chained accessors make each
 * setter return the object.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportTapeCartridgesInfoDto {

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class ReportTapeCartridgeInfoDto {
        private String uuid;

        private String name;

        private String barCode;

        private String label;

        private String location;

        private String mediaPool;

        private String lastWritten;

        private String contents;

        private String capacity;

        /**
         * Lombok drops the "is" prefix for boolean fields, so the accessors are isOffline() and
         * setOffline(); the same holds for isError and isWarning.
         */
        private boolean isOffline;

        private boolean isError;

        private boolean isWarning;

        private List<ReportTapeSavepointDto> savepoints;

        private List<EventDto> events;
    }

    private HeaderInfoDto headerInfo;

    private List<ReportTapeCartridgeInfoDto> tapes;
}
