package com.company.product.services.rts.exchange.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What an Exchange script is asked about: the database file (.edb) and the path inside it
 * (mailbox, folders, item), paging, an attachment name and a search condition. The path list is
 * shortened in place by the service, so it is always mutable.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ExchangeDto {

    private String edbPath;
    private List<String> paths = new ArrayList<>();
    private Integer start;
    private Integer limit;
    private String attachment;
    private String searchCondition;

    /**
     * Criteria for scripts that take none (database listing, clean-up).
     */
    public static ExchangeDto empty() {
        return new ExchangeDto();
    }

    public void setPaths(List<String> paths) {
        this.paths = paths == null ? new ArrayList<>() : paths;
    }
}
