/*
 * Thin query and update layer over GenericResolver for stored Exchange folders. Filters are passed
 * as attribute-name/value pairs, lists come back under the NAME_ASC_CI restriction, and every
 * failure is rethrown wrapped in Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExchangeFolderService {

	/** REFERENCES **/
	@Autowired
	private GenericResolver gr;

	/** QUERIES **/
	public void removeByMailboxes(final List<ExchangeMailbox> mailboxes) throws Office365DiscoveryServiceException {
		try {
			// The whole list is passed as the value of the mailbox attribute, so folders of all
			// given mailboxes are removed in one call, with no restriction.
			gr.removeByAttribute(ExchangeFolder.class, null, new Object[]{"mailbox", mailboxes});
		} catch(Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}		
	}

	public List<ExchangeFolder> getByMailbox(final ExchangeMailbox mailbox, final boolean recursively) throws Office365DiscoveryServiceException {
		try {
			// non-recursive lookup keeps only top-level folders (no parent folder)
			Object[] filter = recursively ? new Object[]{"mailbox", mailbox} : new Object[]{"mailbox", mailbox, "folder", null};
			return gr.getMultipleByAttribute(ExchangeFolder.class, Restriction.NAME_ASC_CI, filter);
		} catch(Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}		
	}

	public List<ExchangeFolder> getByFolder(final ExchangeFolder folder) throws Office365DiscoveryServiceException {
		try {
			// Returns only the direct children of folder, matched on their folder attribute;
			// deeper levels need further calls.
			return gr.getMultipleByAttribute(ExchangeFolder.class, Restriction.NAME_ASC_CI, new Object[]{"folder", folder});
		} catch(Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}		
	}
	
	/** UPDATE API **/
	public void setCondition(final ExchangeFolder folder, final Hierarchical.CONDITION condition) throws Office365DiscoveryServiceException {
		try {
			// The condition is set on the caller's instance before saving, so that object shows
			// the new condition even if the save fails.
			folder.setCondition(condition);
			gr.save(folder);
		} catch(Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}		
	}

}
