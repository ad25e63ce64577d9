/*
 * Issues bulk HQL updates and one lookup on users through the current Hibernate session, so each
 * call needs a session bound to the caller. Both 2FA methods first rewrite TwoFaInfo rows, then
 * stamp User.updated with the current time in a second statement. The two statements succeed or
 * fail together only if one transaction covers both. Bulk updates act on the database directly and
 * do not refresh User or TwoFaInfo entities already loaded in the session.
 */
package com.company.product.services.authentication.user;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * User DAO
 */
@Repository
public class UserDao {
  @Autowired
  private SessionFactory sessionFactory;
  
  /**
   * Resets two factor auth info for ALL users
   */
  public void resetTwoFaForAllUsers() {
    // reset all 2fa info
    sessionFactory.getCurrentSession().createQuery("UPDATE TwoFaInfo SET enabled = false, secretKey = null, qrCode = null, backupCodes = null, emailStatus = null, methodType = null").executeUpdate();
    // set updated and clear alternative email for all users
    DateTime now = DatetimeUtils.getCurrentDatetime();
    // The Joda DateTime is bound through the custom Hibernate type class named in
    // PlatformConstants rather than by default type inference.
    sessionFactory
               .getCurrentSession()
               .createQuery("UPDATE User u SET updated = :updated, alternativeEmail = null")
               .setParameter("updated", now, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
               .executeUpdate();
  }
  
  /**
   * Users are matched as entities through IN (:users), and the subquery picks their TwoFaInfo ids;
   * secrets and method settings are cleared even when enabling.
   */
  public void setTwoFaState(List<User> users, boolean enabled) {
    // update users 2fa info
    sessionFactory
              .getCurrentSession()
              .createQuery("UPDATE TwoFaInfo SET enabled = :enabled, secretKey = null, qrCode = null, backupCodes = null, emailStatus = null, methodType = null WHERE id IN (SELECT u.twoFaInfo.id FROM User u WHERE u IN (:users))")
              .setParameter("enabled", enabled)
              .setParameter("users", users)
              .executeUpdate();
    // set updated for users, clearing alternative email when disabling
    DateTime now = DatetimeUtils.getCurrentDatetime();
    // With enabled false the query becomes "UPDATE User u SET updated = :updated ,
    // alternativeEmail = null WHERE u IN (:users)"; with true, alternativeEmail is kept.
    sessionFactory
              .getCurrentSession()
              .createQuery("UPDATE User u SET updated = :updated " + (enabled ? "" : ", alternativeEmail = null ") + "WHERE u IN (:users)")
              .setParameter("updated", now, sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS))
              .setParameter("users", users)
              .executeUpdate();

  }
  
  @SuppressWarnings("unchecked")  
  public String getLogin(Long userId) {
    // Read-only and cacheable, so with Hibernate's query cache active a repeated id may be
    // answered without hitting the database; at most one row is fetched.
    Query query = sessionFactory
      .getCurrentSession()
      .createQuery("SELECT login FROM User u WHERE u.id = :id ")
      .setParameter("id", userId)
      .setMaxResults(1)
      .setReadOnly(true)
      .setCacheable(true);
    
    List<Long> list = query.list();
    
    // Returns null when no user has the given id, otherwise the first row turned into a String.
    return list.isEmpty() ? null : String.valueOf(list.get(0)); 
  }
  
}
