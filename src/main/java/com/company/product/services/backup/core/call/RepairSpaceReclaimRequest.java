/*
 * Async-capable request whose only payload is a backup repository, set once by the generated
 * constructor; equality and hash code use just that repository.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class RepairSpaceReclaimRequest extends AsyncSupportedRequest {

    private final BackupRepository br;

    @Override
    public String toString() {
        // Shows only the repository id, so an absent repository makes this throw.
        return "RepairSpaceReclaimRequest{"
                + "\n"
                + " BackupRepositoryId="
                + br.getId()
                + "}";
    }
}
