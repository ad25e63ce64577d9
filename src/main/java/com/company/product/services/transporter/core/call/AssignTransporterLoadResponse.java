/*
 * Reports the outcome of a load allocation, with a RESULT status, the allocated load keyed by Long
 * and a request id. The no-arg constructor leaves every field null until the chained setters fill
 * them.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class AssignTransporterLoadResponse {
  private RESULT result;
  private Map<Long, LoadDetailsHolder> allocatedLoad;
  private Long requestId;

  public AssignTransporterLoadResponse(
      RESULT result, Map<Long, LoadDetailsHolder> allocatedLoad, Long requestId) {
    this.result = result;
    this.allocatedLoad = allocatedLoad;
    this.requestId = requestId;
  }

  /**
   * Boxes id to Long for the map lookup and returns null when there is no entry. It throws
   * NullPointerException if allocatedLoad was never set.
   */
  public LoadDetailsHolder getAllocatedLoadFor(long id) {
    return allocatedLoad.get(id);
  }

  public enum RESULT {
    SATISFIED, // Successfully allocated load
    STOPPED, // Allocation is stopped
    CANCELLED,
    TIMED_OUT, // Allocation did not complete within timeout
    ERROR, // Some error encountered
    OTHER,
    REQUEST_EXPIRED
  }
}
