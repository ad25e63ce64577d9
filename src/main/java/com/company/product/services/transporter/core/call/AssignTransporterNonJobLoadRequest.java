/*
 * Describes a transporter load request that is not tied to a job, carrying a RequestDescription in
 * place of a LoadResult. The Lombok constructor takes requestDescription, waitingTimeoutSeconds
 * and stopListener in declaration order. The explicit constructor additionally sets the map and
 * the recovery flag.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;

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
public class AssignTransporterNonJobLoadRequest {
  /**
   * With isRecoveryJob, this is one of only two fields that get setters, since the other three are
   * final.
   */
  private Map<Long, LoadDetailsRequestHolder> requestedLoad;
  private final RequestDescription requestDescription;
  private final Integer waitingTimeoutSeconds;
  private final StopListener stopListener;
  private boolean isRecoveryJob;

  public AssignTransporterNonJobLoadRequest(
      Map<Long, LoadDetailsRequestHolder> requestedLoad,
      Integer waitingTimeoutSeconds,
      StopListener stopListener,
      RequestDescription requestDescription,
      boolean isRecoveryJob) {
    this.requestedLoad = requestedLoad;
    this.waitingTimeoutSeconds = waitingTimeoutSeconds;
    this.stopListener = stopListener;
    this.requestDescription = requestDescription;
    this.isRecoveryJob = isRecoveryJob;
  }

  /**
   * A request is valid only with a non-null description and at least one map entry. The timeout
   * and stopListener may both be null.
   */
  public boolean isValid() {
    return requestDescription != null && requestedLoad != null && !requestedLoad.isEmpty();
  }
}
