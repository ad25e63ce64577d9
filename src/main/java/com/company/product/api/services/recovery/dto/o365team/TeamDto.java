package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Microsoft Teams team (or channel) of a recovery session.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class TeamDto extends RecoverableItemDto {

}
