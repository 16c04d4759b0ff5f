// Stand-in for the platform's EntityManagerService: one EntityManager per request thread, and the transactions of its @ExoTransactional methods.
package org.welvelix.commons.persistence.impl;

import java.util.function.Supplier;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;

import org.springframework.stereotype.Component;
import org.welvelix.container.ExoContainer;

/**
 * The EntityManagers come from the program's persistence unit. A request keeps one EntityManager,
 * and so one persistence context, from its beginning to its end; nested requests share it.
 */
@Component
public class EntityManagerService {

  private static final class Request {
    private final EntityManager entityManager;

    private int                 depth = 1;

    private Request(EntityManager entityManager) {
      this.entityManager = entityManager;
    }
  }

  private final EntityManagerFactory entityManagerFactory;

  private final ThreadLocal<Request> requests = new ThreadLocal<>();

  public EntityManagerService(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  /**
   * @return the EntityManager of the request of this thread, null outside a request
   */
  public EntityManager getEntityManager() {
    Request request = requests.get();
    return request == null ? null : request.entityManager;
  }

  public void startRequest(ExoContainer container) {
    Request request = requests.get();
    if (request == null) {
      requests.set(new Request(entityManagerFactory.createEntityManager()));
    } else {
      request.depth++;
    }
  }

  /**
   * Ends the request; the outer one commits the transaction left open (rolls it back when it is
   * marked so) and closes its EntityManager.
   */
  public void endRequest(ExoContainer container) {
    Request request = requests.get();
    if (request == null || --request.depth > 0) {
      return;
    }
    requests.remove();
    try {
      EntityTransaction transaction = request.entityManager.getTransaction();
      if (transaction.isActive()) {
        if (transaction.getRollbackOnly()) {
          transaction.rollback();
        } else {
          transaction.commit();
        }
      }
    } finally {
      request.entityManager.close();
    }
  }

  /**
   * Runs the work as an {@code @ExoTransactional} method: in the transaction already open on this
   * thread's EntityManager, else in a new one, committed when the work returns and rolled back when
   * it throws. Outside a request, the work runs in a request of its own.
   */
  public <T> T inTransaction(Supplier<T> work) {
    boolean ownRequest = requests.get() == null;
    if (ownRequest) {
      startRequest(null);
    }
    try {
      EntityTransaction transaction = getEntityManager().getTransaction();
      if (transaction.isActive()) {
        return work.get();
      }
      transaction.begin();
      try {
        T result = work.get();
        transaction.commit();
        return result;
      } catch (RuntimeException | Error e) {
        if (transaction.isActive()) {
          transaction.rollback();
        }
        throw e;
      }
    } finally {
      if (ownRequest) {
        endRequest(null);
      }
    }
  }
}
