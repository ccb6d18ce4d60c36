package io.alrelin.core.v3.domain

import io.alrelin.core.domain.organization.OrganizationId

/** The RBAC realm that holds the roles, resources and grants of one organization. */
final case class Realm(name: String)

object Realm:
  def fromOrganizationId(id: OrganizationId): Realm = Realm(s"organization-${OrganizationId.unwrap(id)}")
