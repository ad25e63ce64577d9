package com.company.product.services.util.volatiles.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Marks reported temporary objects as due for removal (named as they were reported).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class MarkObsoleteRequest {

	private List<ReportObjectCreatedRequest> objects = new ArrayList<>();
}
