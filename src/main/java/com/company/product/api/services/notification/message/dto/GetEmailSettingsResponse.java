package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The stored mail settings and whether they make a valid configuration.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetEmailSettingsResponse {

    private EmailSettingsDto settings;
    private boolean configured;
}
