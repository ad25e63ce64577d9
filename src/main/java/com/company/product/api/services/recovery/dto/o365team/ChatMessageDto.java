/*
 * A Teams channel message as a recoverable item, adding its author and creation time.
 */
package com.company.product.api.services.recovery.dto.o365team;

import org.joda.time.DateTime;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A message of a Microsoft Teams channel.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class ChatMessageDto extends RecoverableItemDto {

    private String author;
    /**
     * A Joda-Time DateTime, which keeps its own time zone along with the instant.
     */
    private DateTime created;
}
