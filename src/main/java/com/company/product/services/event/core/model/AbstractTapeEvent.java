/*
 * Base for events about a tape cartridge: it records the cartridge and its id, an operation UUID,
 * the initiator and initiating account, and related VIDs. The full constructor copies the id from
 * the cartridge and sets the related VIDs to that cartridge's VID. The no-arg constructor keeps
 * the field defaults. Most setters return this so calls can be chained.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public abstract class AbstractTapeEvent extends AbstractEvent implements RelatedEntityAware {

	/**
	 * Stored apart from the cartridge; setTapeCartridge does not update it, so the two can differ
	 * after that setter or setTapeId is called.
	 */
	private Long tapeId;
	private TapeCartridge tapeCartridge;
	private String operationUuid;

	private String[] relatedVids;

	/**
	 * These defaults apply only to the no-arg constructor; the full constructor overwrites both
	 * with its arguments, even null ones.
	 */
	private AbstractRequest.INITIATOR initiator = AbstractRequest.INITIATOR.USER;
	private AccountInfo initiatorUser = BasicAccountInfo.createEvenIfEmpty();

	protected AbstractTapeEvent() {
	}

	protected AbstractTapeEvent(TapeCartridge tapeCartridge, String operationUuid, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) {
		// The cartridge must be non-null, since its id and VID are read here.
		this.tapeId = tapeCartridge.getId();
		this.tapeCartridge = tapeCartridge;
		this.operationUuid = operationUuid;
		this.initiator = initiator;
		this.initiatorUser = initiatorUser;

		this.setRelatedVids(InventoryTypeService.toVid(tapeCartridge));
	}

	public Long getTapeId() {
		return tapeId;
	}

	public void setTapeId(Long tapeId) {
		this.tapeId = tapeId;
	}

	public TapeCartridge getTapeCartridge() {
		return tapeCartridge;
	}

	public AbstractTapeEvent setTapeCartridge(TapeCartridge tapeCartridge) {
		this.tapeCartridge = tapeCartridge;
		return this;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public AbstractTapeEvent setOperationUuid(String operationUuid) {
		this.operationUuid = operationUuid;
		return this;
	}

	public AbstractRequest.INITIATOR getInitiator() {
		return initiator;
	}

	public AbstractTapeEvent setInitiator(AbstractRequest.INITIATOR initiator) {
		this.initiator = initiator;
		return this;
	}

	public AccountInfo getInitiatorUser() {
		return initiatorUser;
	}

	public AbstractTapeEvent setInitiatorUser(AccountInfo initiatorUser) {
		this.initiatorUser = initiatorUser;
		return this;
	}

	public String[] getRelatedVids() {
		return relatedVids;
	}

	public void setRelatedVids(String... relatedVids) {
		this.relatedVids = relatedVids;
	}

	@Override
	public String toString() {
		// Uses a fixed class name rather than the subclass name, and leaves out the title,
		// description, transient flag and initiator.
		return "AbstractTapeEvent{" + "tapeId=" + tapeId + ", tapeCartridge=" + tapeCartridge + ", operationUuid='" + operationUuid + '\'' + '}';
	}

	@Override
	public String toEnglishString() {
		// Joins the parent's English form, which carries the English title and description, with
		// the tape details from toString.
		return super.toEnglishString() + this.toString();
	}
}
