package com.company.product.services.authentication.core.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a caller may try (sign in, reset) now, its failed attempts and the seconds left of its lockout.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CanTryResponse {

  private boolean possible;
  private int failedAttempts;
  private int secondsLeft;
}
