package com.company.product.services.job.summary.facade.dao.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The columns of a job object (or child job object) that job summaries need, read without
 * loading the entity. vid carries the object's own type, so job objects and child job objects
 * can be told apart.
 */
@Getter
@ToString
@AllArgsConstructor
public class SourceObjectFields {

    private final String vid;
    private final String sourceVid;
    private final String targetVid;
    private final String targetLuVid;
    private final String targetStorageCurrentVid;
    private final String savepointVid;
}
