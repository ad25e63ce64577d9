package com.company.product.api.services.inventory.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Where an inventory item sits in a tree: {@code path} holds the vids of its ancestors from the top
 * down, {@code names} their names. An item that is not found has an empty path.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class NamePathDto {

    private String vid;
    private String name;
    private String[] path = new String[0];
    private String[] names = new String[0];
}
