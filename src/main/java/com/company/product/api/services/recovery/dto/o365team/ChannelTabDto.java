/*
 * A Teams channel tab as a recoverable item, adding its tab type and URL.
 */
package com.company.product.api.services.recovery.dto.o365team;

import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A tab of a Microsoft Teams channel.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ChannelTabDto extends RecoverableItemDto {

    private String tabType;
    /**
     * Held as a plain string; nothing here checks its form.
     */
    private String url;
}
