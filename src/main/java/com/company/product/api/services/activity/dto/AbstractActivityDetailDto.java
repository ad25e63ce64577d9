package com.company.product.api.services.activity.dto;

/**
 * What the console shows of an activity when it is opened: its common information
 * ({@link ActivityDetailDto}), or the request a recovery activity ran with, to be repeated (the
 * recovery result DTOs).
 */
public abstract class AbstractActivityDetailDto {
}
