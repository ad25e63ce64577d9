package com.company.product.services.sslcertificate.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Minimalist handling for existing files during an SSL certificate installation
 */
class SslCertificateTransaction {
	
	/**
	 * The backup file suffix
	 */
	private static final String BACKUP_FILE_SUFFIX = ".bk";
	
	/**
	 * The file/backup files
	 */
	private final List<Entry> entries = new ArrayList<Entry>();
	
	/**
	 * The transaction id, appended to the backup suffix
	 */
	private final String id = UUID.randomUUID().toString();

	/**
	 * Whether or not every rollback step succeeded
	 */
	private boolean recoverable = true;

	/**
	 * If a path is provided, and an existing file is located at that path, snapshot() creates a backup file with
	 * the transaction id and {@value #BACKUP_FILE_SUFFIX} appended. If operation completes normally, the existence of
	 * this file implies the path previously existed, and its contents were saved in this file.
	 * 
	 * @throws IOException
	 */
	void snapshot(@N String path) throws IOException {
		// A null path is ignored, so optional paths can be passed without a check.
		if (path == null) {
			return;
		}
		
		File file = new File(path);
		
		// An absent file gets an entry with no backup, so rollback deletes whatever the install
		// later created there.
		if (!file.exists()) {
			entries.add(new Entry(file, null));
			return;
		}
		
		// The per-transaction id keeps backups from separate transactions apart, e.g. "a.pem"
		// becomes "a.pem.<id>.bk".
		File backup = new File(path + "." + this.id + BACKUP_FILE_SUFFIX);
		
		Entry entry = new Entry(file, backup);
		// The entry is added before copying. A copy that fails partway is then reported by
		// rollback as unrestorable instead of silently skipped.
		entries.add(entry);
		
		FileUtils.copyFile(file, backup);
		
		entry.complete = true;
	}
	
	/**
	 * Restores all snapshotted files in reverse order. Every entry is tried; the first failure is thrown at the end.
	 * 
	 * @throws IOException
	 */
	void rollback() throws IOException {
		IOException failure = null;
		
		// Never stop, in case we're partially recovered, which will produce a worse situation if we can't recover it at all
		for (int i = entries.size() - 1; i >= 0; --i) {
			Entry entry = entries.get(i);
			
			try {
				if (entry.backup == null) {
					if (entry.file.exists()) {
						if (!entry.file.delete()) {
							throw new IOException("Cannot remove " + entry.file.getAbsolutePath() + ", which did not exist before the installation");
						}
					}
				} else {
					if (!entry.complete) {
						throw new IOException("The snapshot of " + entry.file.getAbsolutePath() + " never finished, so the previous content cannot be restored");
					}
					
					// Put the previous content back atomically
					CertificateUtils.writeFileAtomically(entry.file, FileUtils.readFileToByteArray(entry.backup));
				}
			} catch (IOException e) {
				// One failed step marks the transaction unrecoverable, so cleanup keeps every
				// backup.
				recoverable = false;
				// Only the first failure is kept and thrown; later ones are dropped.
				failure = failure == null ? e : failure;
			}
		}
		
		if (failure != null) {
			throw failure;
		}
	}
	
	/**
	 * Deletes all backups if recoverable. Returns a list of all unremoved backups. Once you've called this method, you can
	 * no longer use this object.
	 * 
	 * @return the paths of the backups that still exist
	 */
	List<String> cleanup() {
		List<String> kept = new ArrayList<String>();
		
		for (Entry entry : entries) {
			if (entry.backup == null) {
				continue;
			}
			
			if (recoverable) {
				FileUtils.deleteQuietly(entry.backup);
			}
			
			// A backup still on disk is reported, whether its deletion was skipped or failed.
			if (entry.backup.exists()) {
				kept.add(entry.backup.getAbsolutePath());
			}
		}
		
		entries.clear();
		
		return kept;
	}
	
	private static class Entry {
		private final File file;
		private final File backup;
		private boolean complete;

		private Entry(File file, @N File backup) {
			this.file = file;
			this.backup = backup;
			// An entry without a backup has nothing to copy, so it counts as complete.
			this.complete = backup == null;
		}
	}
}
