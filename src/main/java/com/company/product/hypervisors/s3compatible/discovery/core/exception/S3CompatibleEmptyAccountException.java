/*
 * Checked exception that declares no fields or constructors of its own.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

public class S3CompatibleEmptyAccountException extends Exception {
}
