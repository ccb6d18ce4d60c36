package io.alrelin.core.model

/**
 * A permission granted on an RBAC resource: the id of a role (for example "topicConsume"). Role ids of the
 * RBAC store (RoleId) and those written in the public API (PublicRoleId and its per-resource kinds) are all
 * permissions, and the same string at runtime.
 */
opaque type Permission = String

object Permission:
  def apply(id: String): Permission = id

  extension (permission: Permission) def value: String = permission

  given Ordering[Permission] = Ordering.String
