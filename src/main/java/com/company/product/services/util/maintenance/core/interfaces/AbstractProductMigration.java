package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;

import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * One part of the product's configuration that export bundles carry (the database, branding,
 * ...): how big it is, how it is written into a bundle, checked and read back.
 */
public abstract class AbstractProductMigration {

	/**
	 * The expected number of bytes this part adds to a bundle.
	 */
	public abstract BigInteger estimateSize() throws IOException;

	/**
	 * Gathers what exportTo will write (while the product may still change).
	 */
	public abstract MigrationCallState collectExportData() throws IOException;

	public abstract void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception;

	/**
	 * Rejects a bundle this part cannot be imported from.
	 */
	public abstract void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException;

	public abstract void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) throws Exception;

	/**
	 * The part's name in logs and bundle entries.
	 */
	public abstract String getModuleName();

	/**
	 * The bundle folder holding this part's data of a tenant: the module name, then the tenant id.
	 */
	protected String getTargetPath(String tid) {
		return getModuleName() + "/" + tid;
	}

	/**
	 * The bundle entry of a tenant's file in this part's folder; null when the bundle lacks it.
	 */
	protected ZipEntry getEntry(ZipFile zipFile, String tid, String fileName) {
		return zipFile.getEntry(getTargetPath(tid) + "/" + fileName);
	}
}
