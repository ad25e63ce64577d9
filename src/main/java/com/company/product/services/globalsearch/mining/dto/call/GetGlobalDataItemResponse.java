/*
 * Returns the found items in list, with total held as a separate long count.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * GetGlobalDataItemResponse
 */

@Getter
@Setter
@Accessors(chain = true)
public class GetGlobalDataItemResponse {

  private List<GlobalDataItemDto> list;

  private long total;
}
