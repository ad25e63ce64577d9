/*
 * Builds a JobToDestinationInfo snapshot from HQL count queries on the injected Hibernate session.
 * run issues one grouped query that counts distinct jobs per job type and repository type. It
 * passes each result row to applyRepositoryCount, which stores the count through the matching
 * setter. When BACKUP_COPY is requested, run also counts backup-copy jobs that target tape.
 * Counters with no matching row are never set.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

@RequiredArgsConstructor
public final class CollectJobToDestinationInfo {
    /**
     * A job reaches a repository through its job objects, whose targetStorageVid holds the
     * repository id prefixed with "BACKUP_REPOSITORY-". Counting distinct ids keeps a job with
     * several objects on one repository from being counted more than once.
     */
    private static final String JOB_TO_REPOSITORY_COUNTS = """
        select j.type, br.type, count(distinct j.id)
        from Job j
        join JobObject jo on jo.job = j
        join BackupRepository br
          on jo.targetStorageVid = concat('BACKUP_REPOSITORY-', br.id)
        where j.type in (:jobTypes)
          and br.type in (:repositoryTypes)
        group by j.type, br.type
        """;
    private static final String BACKUP_COPY_TO_TAPE_COUNT = """
        select count(distinct j.id)
        from Job j
        where j.type = :backupCopyType
          and j.targetStorageType = :tapeType
        """;
    /**
     * Only these repository types are counted. BACKUP has a setter for each of them, but
     * BACKUP_COPY has none for DEDUPLICATION_APPLIANCE, so those rows are dropped.
     */
    private static final List<BackupRepository.TYPE> REPOSITORY_TYPES_FOR_QUERY =
        List.of(BackupRepository.TYPE.AMAZON_S3,
            BackupRepository.TYPE.WASABI,
            BackupRepository.TYPE.AZURE_BLOB,
            BackupRepository.TYPE.BACKBLAZE,
            BackupRepository.TYPE.S3_COMPATIBLE,
            BackupRepository.TYPE.DEDUPLICATION_APPLIANCE);
    private final Session session;

    public JobToDestinationInfo run(List<Job.TYPE> jobTypes) {
        JobToDestinationInfo info = new JobToDestinationInfo();
        // Each row holds the job type, the repository type and the count, in select order.
        List<Object[]> resultList = session.createQuery(JOB_TO_REPOSITORY_COUNTS, Object[].class)
            .setParameter("jobTypes", jobTypes)
            .setParameter("repositoryTypes", REPOSITORY_TYPES_FOR_QUERY)
            .getResultList();
        for (Object[] row : resultList) {
            Job.TYPE jobType = (Job.TYPE) row[0];
            BackupRepository.TYPE repositoryType = (BackupRepository.TYPE) row[1];
            // HQL count yields a Long, which is narrowed to int for the setters.
            int count = ((Long) row[2]).intValue();
            applyRepositoryCount(info, jobType, repositoryType, count);
        }
        // If BACKUP_COPY is not requested, the tape counter is left unset.
        if (jobTypes.contains(Job.TYPE.BACKUP_COPY)) {
            // A count query always returns exactly one row, so getSingleResult gives 0 rather than
            // failing when nothing matches.
            Long tapeCount = session.createQuery(BACKUP_COPY_TO_TAPE_COUNT, Long.class)
                .setParameter("backupCopyType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeType", Job.TARGET_STORAGE_TYPE.TAPE)
                .getSingleResult();
            info.setNoOfBackupCopyToTapeJobs(tapeCount.intValue());
        }
        return info;
    }

    /**
     * Maps one grouped row to one setter. For example, the row (BACKUP, WASABI, 3) sets the Wasabi
     * backup count to 3. Any other job type, and any repository type without a case, leaves info
     * unchanged.
     */
    private void applyRepositoryCount(JobToDestinationInfo info, Job.TYPE jobType,
                                      BackupRepository.TYPE repositoryType, int count) {
        if (jobType == Job.TYPE.BACKUP) {
            switch (repositoryType) {
                case AMAZON_S3 -> info.setNoOfBackupToAmazonS3Jobs(count);
                case WASABI -> info.setNoOfBackupToWasabiJobs(count);
                case AZURE_BLOB -> info.setNoOfBackupToAzureJobs(count);
                case BACKBLAZE -> info.setNoOfBackupToBackblazeJobs(count);
                case S3_COMPATIBLE -> info.setNoOfBackupToS3CompatibleJobs(count);
                case DEDUPLICATION_APPLIANCE -> info.setNoOfBackupToDeduplicationJobs(count);
                default -> {
                }
            }
        } else if (jobType == Job.TYPE.BACKUP_COPY) {
            switch (repositoryType) {
                case AMAZON_S3 -> info.setNoOfBackupCopyToAmazonS3Jobs(count);
                case WASABI -> info.setNoOfBackupCopyToWasabiJobs(count);
                case AZURE_BLOB -> info.setNoOfBackupCopyToAzureJobs(count);
                case BACKBLAZE -> info.setNoOfBackupCopyToBackblazeJobs(count);
                case S3_COMPATIBLE -> info.setNoOfBackupCopyToS3CompatibleJobs(count);
                default -> {
                }
            }
        }
    }
}
