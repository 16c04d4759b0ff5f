/*
 * Maps one SOC_SPACES_MEMBERS row linking a user id string to a space under one membership status,
 * and declares the named JPQL queries over these rows. Since a user can have several rows in one
 * space, the queries either filter by status or, in getMembersAmong, collapse users with DISTINCT.
 * Some queries join SocIdentityEntity by matching its remoteId to the member's userId, or to the
 * space's prettyName. The member joins keep only identities of the given provider that are not
 * deleted, and are either enabled or disabled. The pending-request queries find spaces where the
 * user holds the manager status, then count or list rows with the pending status in those spaces.
 * Rows are built through the public constructor, and no field has a setter.
 */
package org.welvelix.social.core.jpa.storage.entity;

import io.melbetro.social.space.constant.SpaceMembershipStatus;

import java.time.Instant;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

/**
 * One membership status of a user in a space: a user holds one row per status. Its attributes and
 * named queries are those of the kept metamodel {@link SpaceMemberEntity_}.
 */
@Entity(name = "SocSpaceMember")
@Table(name = "SOC_SPACES_MEMBERS")
@NamedQuery(name = "SpaceMember.getSpaceMembershipDate",
    query = "SELECT m.createdDate FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.userId = :userId AND m.status = :status")
@NamedQuery(name = "SpaceMember.getStatusesBySpaceAndUser",
    query = "SELECT m.status FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.userId = :userId")
@NamedQuery(name = "SpaceMember.getMembersAmong",
    query = "SELECT DISTINCT m.userId FROM SocSpaceMember m, SocIdentityEntity i WHERE m.space.id = :spaceId"
        + " AND m.userId IN :userIds AND m.status IN :statuses AND i.providerId = :providerId AND i.remoteId = m.userId"
        + " AND i.enabled = true AND i.deleted = false")
@NamedQuery(name = "SpaceMember.deleteBySpace", query = "DELETE FROM SocSpaceMember m WHERE m.space.id = :spaceId")
@NamedQuery(name = "SpaceMember.getSpaceIdentitiesIdByMemberId",
    query = "SELECT i.id FROM SocIdentityEntity i, SocSpaceMember m WHERE m.userId = :userId AND m.status = :status"
        + " AND i.providerId = :providerId AND i.remoteId = m.space.prettyName")
@NamedQuery(name = "SpaceMember.getSpaceIdByMemberId",
    query = "SELECT m.space.id FROM SocSpaceMember m WHERE m.userId = :userId AND m.status = :status")
@NamedQuery(name = "SpaceMember.getSpaceMembersByStatus",
    query = "SELECT m.userId FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.status = :status ORDER BY m.id")
@NamedQuery(name = "SpaceMember.countSpaceMembersByStatus",
    query = "SELECT COUNT(m) FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.status = :status")
@NamedQuery(name = "SpaceMember.getMember",
    query = "SELECT m FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.userId = :userId ORDER BY m.id")
@NamedQuery(name = "SpaceMember.deleteByUsername", query = "DELETE FROM SocSpaceMember m WHERE m.userId = :userId")
@NamedQuery(name = "SpaceMember.getSpaceMemberShip",
    query = "SELECT m FROM SocSpaceMember m WHERE m.space.id = :spaceId AND m.userId = :userId AND m.status = :status")
@NamedQuery(name = "SpaceMember.countPendingSpaceRequestsToManage",
    query = "SELECT COUNT(m) FROM SocSpaceMember m WHERE m.status = :pendingStatus AND m.space.id IN"
        + " (SELECT mm.space.id FROM SocSpaceMember mm WHERE mm.userId = :userId AND mm.status = :managerStatus)")
@NamedQuery(name = "SpaceMember.getPendingSpaceRequestsToManage",
    query = "SELECT m.userId, m.space.id FROM SocSpaceMember m WHERE m.status = :pendingStatus AND m.space.id IN"
        + " (SELECT mm.space.id FROM SocSpaceMember mm WHERE mm.userId = :userId AND mm.status = :managerStatus)"
        + " ORDER BY m.createdDate DESC")
@NamedQuery(name = "SpaceMember.getDisabledSpaceMembers",
    query = "SELECT m.userId FROM SocSpaceMember m, SocIdentityEntity i WHERE m.space.id = :spaceId AND m.status = :status"
        + " AND i.providerId = :providerId AND i.remoteId = m.userId AND i.enabled = false AND i.deleted = false"
        + " ORDER BY m.userId")
@NamedQuery(name = "SpaceMember.countDisabledSpaceMembers",
    query = "SELECT COUNT(m) FROM SocSpaceMember m, SocIdentityEntity i WHERE m.space.id = :spaceId AND m.status = :status"
        + " AND i.providerId = :providerId AND i.remoteId = m.userId AND i.enabled = false AND i.deleted = false")
public class SpaceMemberEntity {

  // Database-generated. getSpaceMembersByStatus and getMember order by it, so their results come
  // back in ascending id order.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "MEMBER_ID")
  private Long                  id;

  // The owning side of SpaceEntity.members: this SPACE_ID column is the foreign key, and the
  // queries reach the space through m.space.id and m.space.prettyName.
  @ManyToOne
  @JoinColumn(name = "SPACE_ID", nullable = false)
  private SpaceEntity           space;

  // A plain string, not an association; the identity joins compare it with
  // SocIdentityEntity.remoteId.
  @Column(name = "USER_ID", nullable = false)
  private String                userId;

  // Stored as the constant's name, so the value does not depend on declaration order, but renaming
  // a constant leaves existing rows holding the old name.
  @Enumerated(EnumType.STRING)
  @Column(name = "STATUS", nullable = false)
  private SpaceMembershipStatus status;

  @Column(name = "LAST_ACCESS")
  private Date                  lastAccess;

  @Column(name = "VISITED")
  private Boolean               visited;

  // getSpaceMembershipDate reads this value, and getPendingSpaceRequestsToManage sorts by it,
  // newest first.
  @Column(name = "CREATED_DATE")
  private Instant               createdDate;

  // The no-argument constructor required by JPA; protected, so application code goes through the
  // full constructor.
  protected SpaceMemberEntity() {
  }

  // Leaves space.getMembers() unchanged. A space already loaded in memory does not list this row
  // until it is added to that list or the space is reloaded. Persisting this entity directly still
  // stores the row, since this side owns the foreign key.
  public SpaceMemberEntity(SpaceEntity space, String userId, SpaceMembershipStatus status, Instant createdDate) {
    this.space = space;
    this.userId = userId;
    this.status = status;
    this.createdDate = createdDate;
  }

  public Long getId() {
    return id;
  }

  public SpaceEntity getSpace() {
    return space;
  }

  public String getUserId() {
    return userId;
  }

  public SpaceMembershipStatus getStatus() {
    return status;
  }
}
