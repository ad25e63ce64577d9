package com.company.product.services.security.user.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The users signed in right now, with the number of their open sessions (kept by the session listener).
 */
@Component
public class LoggedUserStore {

  private final Map<Long, Integer> sessions = new ConcurrentHashMap<>();

  public void addUser(Long userId) {
    if (userId != null) {
      sessions.merge(userId, 1, Integer::sum);
    }
  }

  public void removeUser(Long userId) {
    if (userId != null) {
      sessions.computeIfPresent(userId, (id, count) -> count > 1 ? count - 1 : null);
    }
  }

  public boolean isLogged(Long userId) {
    return userId != null && sessions.containsKey(userId);
  }

  public Set<Long> getLoggedUserIds() {
    return Set.copyOf(sessions.keySet());
  }
}
