/*
 * Bundles a folder name, a tenant id and silent and skip-validation flags, with Lombok-generated
 * getters and an all-args constructor.
 */
package com.company.product.services.util.storage.core;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetFolderRequest {
	private String name;
	private String tid;
	private boolean silent;
	private boolean skipValidation;
}
