package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Is a login or an email address free, other than for the user {@code userId} (the user being edited)?
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckUniquenessRequest {

  public enum TYPE {
    LOGIN, EMAIL
  }

  private TYPE type;
  private String value;
  private Long userId;
}
