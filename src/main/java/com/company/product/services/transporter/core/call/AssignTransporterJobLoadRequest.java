/*
 * Describes a job's request for transporter load: the requested load keyed by Long, a LoadResult,
 * a recovery flag and a callback invoked before waiting. Lombok's required-args constructor takes
 * only the two final fields, leaving the rest for chained setters. The explicit constructor sets
 * both finals to null instead.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@RequiredArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class AssignTransporterJobLoadRequest {
  private LoadResult loadResult;
  private Map<Long, LoadDetailsRequestHolder> requestedLoad;
  /**
   * Final, so Lombok generates only a getter, and the value can be set only through a constructor.
   */
  private final Integer waitingTimeoutSeconds;
  private final StopListener stopListener;
  /**
   * The getter is isRecoveryJob() and the setter is setRecoveryJob(), following Lombok's rule for
   * boolean fields named with "is".
   */
  private boolean isRecoveryJob;
  private ExecuteClosure3 beforeWaitStartCallback;

  public AssignTransporterJobLoadRequest(
      LoadResult loadResult,
      Map<Long, LoadDetailsRequestHolder> requestedLoad,
      boolean isRecoveryJob,
      ExecuteClosure3 beforeWaitStartCallback) {
    this.loadResult = loadResult;
    this.waitingTimeoutSeconds = null;
    this.stopListener = null;
    this.requestedLoad = requestedLoad;
    this.isRecoveryJob = isRecoveryJob;
    this.beforeWaitStartCallback = beforeWaitStartCallback;
  }

  /**
   * All three conditions must hold: a request with an empty map, or with a null loadResult, is
   * invalid.
   */
  public boolean isValid() {
    return loadResult != null && requestedLoad != null && !requestedLoad.isEmpty();
  }
}
