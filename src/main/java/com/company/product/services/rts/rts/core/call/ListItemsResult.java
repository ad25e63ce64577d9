package com.company.product.services.rts.rts.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The names a listing script returned (files of a folder, tables of a database), or the error it
 * ended with.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ListItemsResult {

    public enum ERROR {
        PERMISSIONS,
        STOPPED_INSTANCE
    }

    private final List<String> items;
    private final ERROR error;

    public ListItemsResult(List<String> items) {
        this.items = items == null ? new ArrayList<>() : items;
        this.error = null;
    }

    public ListItemsResult(ERROR error) {
        this.items = new ArrayList<>();
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }
}
