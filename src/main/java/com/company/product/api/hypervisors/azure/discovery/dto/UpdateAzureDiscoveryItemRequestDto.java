package com.company.product.api.hypervisors.azure.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of an Azure account; the secret "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateAzureDiscoveryItemRequestDto extends CreateAzureDiscoveryItemRequestDto {

    private String vid;
}
