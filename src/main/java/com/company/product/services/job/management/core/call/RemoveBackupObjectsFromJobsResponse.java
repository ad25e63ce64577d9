package com.company.product.services.job.management.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of taking the backups of a repository out of the jobs: the backups that could not be
 * taken out because a job using them is running.
 */
@Getter
@ToString
public class RemoveBackupObjectsFromJobsResponse {

    private final List<BackupObject> cannotBeRemoved = new ArrayList<>();
}
