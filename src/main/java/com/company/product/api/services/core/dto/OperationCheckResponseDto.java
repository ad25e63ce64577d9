package com.company.product.api.services.core.dto;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Whether an operation the user asked for may go ahead: the items that block it (typically jobs
 * using the item) and the job that owns the checked item.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OperationCheckResponseDto {

	/**
	 * An item named in the answer.
	 */
	@Getter
	@Setter
	@ToString
	@NoArgsConstructor
	@AllArgsConstructor
	@Accessors(chain = true)
	public static class ItemDto {
		private String vid;
		private String name;
	}

	@N
	private ItemDto checkedItem;
	private List<ItemDto> blockingItems = new ArrayList<>();
	@N
	private ItemDto owningJob;
	private boolean canProceed;
}
