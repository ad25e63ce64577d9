package com.company.product.api.services.recovery.dto.o365group;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Microsoft 365 group (or one of its parts) of a recovery session.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class BaseDto extends RecoverableItemDto {

}
