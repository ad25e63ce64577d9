package com.company.product.services.rts.exchange.core;

import com.company.product.services.rts.util.RecoveryScript;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The JSON request file an Exchange view script reads: the mounted volumes, the session, the
 * database and the mailbox/folder/item looked at, paging, attachment, search condition and the
 * credentials the script connects with. The script itself is not part of the file.
 */
@Getter
@Setter
@ToString
public class ExchangeViewScriptRequest {

    /**
     * Default page size of item listings.
     */
    public static final int DEFAULT_LIMIT = 1000;

    private final transient RecoveryScript script;

    private List<String> volumes = new ArrayList<>();
    private String sid;
    private String database;
    private String mailbox;
    private String folder;
    private String item;
    private int start = 0;
    private int limit = DEFAULT_LIMIT;
    private String attachment;
    private String searchCondition;
    private String username;
    @ToString.Exclude
    private String password;

    public ExchangeViewScriptRequest(RecoveryScript script) {
        this.script = script;
    }
}
