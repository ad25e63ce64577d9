/*
 * Manages on-disk file-indexing data under a root folder. Each index has a temp folder holding
 * per-disk CSV change lists and a metadata text file. The files listed in an archive request are
 * zipped into a per-backup-object archive, and its size is returned. Archives can be cloned with
 * replaced metadata, and temp or archive data can be deleted. The delete methods log failures
 * through the alerter instead of throwing, while the metadata, archive and clone methods wrap
 * failures in FileIndexingServiceException. close does nothing, so try-with-resources use holds no
 * resources.
 */
package com.company.product.services.indexing.core;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

public class FileSystemIndexWriterSession implements AutoCloseable
{
    /**
     * Status marker written as the first CSV column: '+' for added objects and '-' for removed
     * ones.
     */
    private static final char FILE_ADDED = '+';
    private static final char FILE_REMOVED = '-';
    /**
     * Type marker written as the last CSV column: '1' for files and '0' for folders.
     */
    public static final char TYPE_FILE = '1';
    private static final char TYPE_FOLDER = '0';
    private final Alerter alerter;
    private final File fileIndexingFolder;

    public FileSystemIndexWriterSession(Alerter alerter, File fileIndexingFolder)
    {
        this.alerter = alerter;
        this.fileIndexingFolder = fileIndexingFolder;
    }

    /**
     * Only the folder temp/<indexUuid> is created here, not the files. Each returned File is
     * <diskUuid>.csv and first appears on disk when write is called. Duplicate UUIDs yield entries
     * for the same file. An empty list returns an empty list but still creates the folder.
     */
    public List<File> createEmptyFiles(String indexUuid, List<String> diskUuids)
    {
        LinkedList<File> csvFiles = new LinkedList<>();
        File targetDir = new File(this.fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        for (String diskUuid: diskUuids) {
            File csvFile = new File(targetDir, diskUuid + ".csv");
            alerter.l7info("services.job.indexing.result.create.temp.file",
                    new Object[]{csvFile.getAbsolutePath()});
            csvFiles.add(csvFile);
        }
        return csvFiles;
    }

    /**
     * Appends one record per object in the order status, full name, modified, size, type, so an
     * added file gives a line starting with '+' and ending with '1'. The file is created if
     * missing.
     */
    public void write(
        File csvFile,
        List<FileIndexingObject> fileIndexingData
    ) throws IOException {
        // write fileIndexingData to file
        PrintWriter out = new PrintWriter(new FileOutputStream(csvFile, true)); // open stream in append mode

        // collect file name, status and object metadata (modified, size, isfile/isfolder)
        try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            // Closing the printer at the end of this block also closes the writer and stream, so
            // each call opens and releases the file. An empty list only creates or touches the
            // file.
            for (FileIndexingObject rec: fileIndexingData) {
                printer.printRecord(
                        getIndexingObjectStatus(rec),
                        rec.getFullName(),
                        rec.getModified(),
                        rec.getSize(),
                        getIndexingObjectType(rec)
                );
            }
        }
    }

    /**
     * Writes metadata.txt into the same temp folder that createEmptyFiles uses, replacing any
     * earlier content. Any Throwable, errors included, is wrapped.
     */
    public File createFileIndexingMetadataFile(
            String indexUuid,
            String metadataString
    ) throws FileIndexingServiceException
    {
        try {
            File targetDir = new File(this.fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            File metadataFile = new File(targetDir, "metadata.txt");

            FileUtils.writeStringToFile(metadataFile, metadataString, StandardCharsets.UTF_8);

            return metadataFile;
        }
        catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * The target folder is derived from the request's own root folder, repository UUID and backup
     * object UUID, not from this session's root. Returns the finished archive's size in bytes.
     */
    public long moveFileIndexingDataToArchive(FileIndexingArchiveDataRequest request) throws FileIndexingServiceException {
        try {
            File targetDir = FileIndexingUtils.getDataFolderForBackupObject(
                    request.getFileIndexingFolder(),
                    request.getBackupRepositoryUuid(),
                    request.getBackupObjectUuid());

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            return putToArchiveFileIndexingFile(targetDir, request.getFiles(), request.getIndexUuid());
        }
        catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Nothing happens if the backup-object folder or the index archive is missing. Failures are
     * logged, not thrown.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String indexUuid, String backupRepositoryUuid, String backupObjectUuid)
    {
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupObject(
                    fileIndexingFolder,
                    backupRepositoryUuid,
                    backupObjectUuid);

            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.folder", new Object[]{indexDir.getAbsolutePath()});

                File archiveFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);
                if (archiveFile.exists()) {
                    File parent = archiveFile.getParentFile();
                    FileUtils.delete(archiveFile);

                    // check if the archive's folder is empty
                    File[] itemContent = parent.listFiles();
                    // listFiles returns null for an I/O error or a non-directory, and in that case
                    // nothing more is removed. If the archive's folder is left empty, the whole
                    // backup-object folder is deleted.
                    if (itemContent != null && itemContent.length == 0) {
                        // delete index folder
                        FileUtils.deleteDirectory(indexDir);
                    }
                }
            }
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes the whole repository folder, including every backup object's archives under it.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String backupRepositoryUuid)
    {
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupRepository(
                    fileIndexingFolder,
                    backupRepositoryUuid);

            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.repository.folder",
                        new Object[]{indexDir.getAbsolutePath()});
                // delete whole repository folder
                FileUtils.deleteDirectory(indexDir);
            }
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Deletes the listed CSV files and metadata.txt, then the whole temp/<indexUuid> folder. Here
     * parent serves only as a flag meaning that at least one CSV was listed or the metadata file
     * existed.
     */
    public void deleteFileIndexingTempFiles(String indexUuid, List<File> csvFiles) {
        try {
            String fileIndexingFilePath = generateFileIndexingTempFilePath(indexUuid);

            File tempFileIndexingDir = new File(this.fileIndexingFolder, fileIndexingFilePath);

            File parent = null;
            for (File csvFile : csvFiles) {
                if (parent == null) {
                    parent = csvFile.getParentFile();
                }
                if (csvFile.exists()) {
                    csvFile.delete();
                }
            }

            File metadataFile = new File(tempFileIndexingDir, "metadata.txt");
            if (metadataFile.exists()) {
                parent = metadataFile.getParentFile();
                metadataFile.delete();
            }

            // With an empty list and no metadata file, the folder is kept even if it holds other
            // files. The ignored File.delete results do not matter when this runs, because
            // deleteDirectory removes whatever remains.
            if (parent != null) {
                FileUtils.deleteDirectory(tempFileIndexingDir);
            }
        }
        catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Removes the whole temp folder, which holds every index's temp data under this root.
     */
    public void deleteFileIndexingTempFolder() {
        try {
            File tempDir = new File(this.fileIndexingFolder, "temp");
            FileUtils.deleteDirectory(tempDir);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Zip failures are reported, the partial archive is deleted and the failure is rethrown.
     */
    private long putToArchiveFileIndexingFile(File indexDir, List<File> files, String indexUuid) {
        // The archive name comes from the index UUID, so rerunning for the same index targets the
        // same file.
        File targetZipFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);

        try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
            ZipUtils.addFilesToZip(
                    zos,
                    files,
                    "",
                    null,
                    true,
                    false
                    );
            // finish writes the zip's central directory before the stream is closed.
            zos.finish();
        }
        catch (Throwable t) {
            alerter.error(t);
            targetZipFile.delete();
            // The rethrown RuntimeException reaches moveFileIndexingDataToArchive, which wraps it
            // in FileIndexingServiceException.
            throw new RuntimeException(t);
        }

        // Read after the stream is closed, so the length covers the complete archive.
        return targetZipFile.length();
    }

    /**
     * Copies the source archive to the target folder under the target index UUID, then replaces
     * /metadata.txt inside the copy. On any failure the partial target archive is deleted and the
     * cause is wrapped.
     */
    public void cloneFileIndexingArchive(FileIndexingArchiveCloneRequest request) throws FileIndexingServiceException {
        File targetIndexFile = null;
        try {
            File targetFileIndexingDataFolder = request.getTargetFileIndexingDataFolder();
            if (!targetFileIndexingDataFolder.exists()) {
                targetFileIndexingDataFolder.mkdirs();
            }

            File sourceIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(
                    request.getSourceFileIndexingDataFolder(),
                    request.getSourceIndexUuid()
            );

            targetIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(
                    targetFileIndexingDataFolder,
                    request.getTargetIndexUuid()
            );

            FileUtils.copyFile(sourceIndexFile, targetIndexFile);

            Path newMetadataFilePath = Paths.get(request.getMetadata().getPath());
            Path targetZipFilePath = Paths.get(targetIndexFile.getPath());

            // Opens the copied zip as a file system through the installed zip provider. Closing it
            // writes the replaced entry back into the archive file.
            try (FileSystem fs = FileSystems.newFileSystem(targetZipFilePath, (ClassLoader) null)){
                Path metadataFileInsideZipPath = fs.getPath("/metadata.txt");
                // REPLACE_EXISTING is needed because the copied archive normally already holds a
                // metadata entry.
                Files.copy(newMetadataFilePath, metadataFileInsideZipPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Throwable t) {
            if (targetIndexFile != null) {
                targetIndexFile.delete();
            }
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * For example, "abc" gives "temp/abc", relative to the root folder. The create, metadata and
     * cleanup methods all use it, so they agree on the location.
     */
    private static String generateFileIndexingTempFilePath(String indexUuid) {
        return "temp/" + indexUuid;
    }

    private char getIndexingObjectStatus(FileIndexingObject object)
    {
        return object.isAdded() ? FILE_ADDED : FILE_REMOVED;
    }

    private char getIndexingObjectType(FileIndexingObject object) { return object.isFile() ? TYPE_FILE : TYPE_FOLDER; }

    /**
     * Holds no resources, so closing the session releases nothing.
     */
    @Override
    public void close() throws Exception {
        // do nothing
    }
}
