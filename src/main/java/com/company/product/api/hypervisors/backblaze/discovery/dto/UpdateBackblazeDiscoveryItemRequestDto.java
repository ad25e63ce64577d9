package com.company.product.api.hypervisors.backblaze.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a Backblaze B2 account; the secret "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateBackblazeDiscoveryItemRequestDto extends CreateBackblazeDiscoveryItemRequestDto {

    private String vid;
}
