// Stand-in for the platform's GenericDAOJPAImpl: a JPA DAO of one entity type, working in the transaction of the current request.
package org.welvelix.commons.persistence.impl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Supplier;

import jakarta.persistence.EntityManager;

import org.welvelix.container.ExoContainerContext;

/**
 * The entity type is the first type argument given by the subclass. The EntityManagerService is
 * looked up in the current container at each call, so that a DAO made with {@code new} works too.
 */
public class GenericDAOJPAImpl<E, ID> {

  private final Class<E> entityClass;

  @SuppressWarnings("unchecked")
  public GenericDAOJPAImpl() {
    Class<?> type = getClass();
    while (!(type.getGenericSuperclass() instanceof ParameterizedType parameterized
        && parameterized.getRawType() == GenericDAOJPAImpl.class)) {
      type = type.getSuperclass();
    }
    Type entityType = ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[0];
    this.entityClass = (Class<E>) entityType;
  }

  public E find(ID id) {
    return inTransaction(() -> getEntityManager().find(entityClass, id));
  }

  /**
   * @return the entity, holding its generated id
   */
  public E create(E entity) {
    return inTransaction(() -> {
      getEntityManager().persist(entity);
      return entity;
    });
  }

  public E update(E entity) {
    return inTransaction(() -> getEntityManager().merge(entity));
  }

  public void delete(E entity) {
    inTransaction(() -> {
      EntityManager entityManager = getEntityManager();
      entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
      return null;
    });
  }

  /**
   * @return the EntityManager of the current request
   */
  public EntityManager getEntityManager() {
    return entityManagerService().getEntityManager();
  }

  /** Runs the work in the transaction of the current request, opened when there is none. */
  protected <T> T inTransaction(Supplier<T> work) {
    return entityManagerService().inTransaction(work);
  }

  private static EntityManagerService entityManagerService() {
    EntityManagerService service = ExoContainerContext.getService(EntityManagerService.class);
    if (service == null) {
      throw new IllegalStateException("No container holds an EntityManagerService");
    }
    return service;
  }
}
