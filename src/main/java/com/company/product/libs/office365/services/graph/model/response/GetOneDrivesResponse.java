package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Drive;

import java.util.List;

/**
 * The OneDrives read for a list of users.
 */
public class GetOneDrivesResponse {

    private final List<Drive> drives;

    public GetOneDrivesResponse(final List<Drive> drives) {
        this.drives = drives;
    }

    public List<Drive> getDrives() {
        return drives;
    }
}
