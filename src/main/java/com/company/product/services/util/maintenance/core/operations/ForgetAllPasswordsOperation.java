package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Erases every stored credential secret (passwords, private keys and key passwords) of the current tenant, for
 * instance when they can no longer be decrypted. The credentials themselves stay, to be given new
 * secrets.
 */
@Component
public class ForgetAllPasswordsOperation {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	public void run() throws MaintenanceServiceException {
		try {
			int[] updated = new int[1];
			gr.writeInNew(() -> updated[0] = sessionFactory.getCurrentSession()
					.createQuery("UPDATE Credential c SET c.password = null, c.privateKey = null, c.keyPassword = null")
					.executeUpdate());
			alerter.l7info("services.maintenance.forget.passwords.done", updated[0]);
		} catch (Throwable t) {
			throw new MaintenanceServiceException(t);
		}
	}
}
