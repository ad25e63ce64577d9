/*
 * Wraps a list of realtime savepoints, set once through the constructor and only readable
 * afterwards.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.dto.RealtimeSavepoint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class GetRealtimeSavepointsResponse {

    private List<RealtimeSavepoint> savepoints;
}
