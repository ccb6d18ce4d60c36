package io.alrelin.core.domain.permissions

import io.alrelin.core.model.Permission

/** The id of a role of the RBAC store, such as "topicConsume"; a role id is a permission. */
opaque type RoleId <: Permission = Permission

object RoleId:
  def apply(id: String): RoleId = Permission(id)

  given Ordering[RoleId] = Ordering.by[RoleId, String](_.value)
