package com.company.product.api.hypervisors.office365.inventory.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Extended info of a team node: its channels.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class TeamExtendedNodeInfo {
    private List<TeamChannelNodeDto> channels;
}
