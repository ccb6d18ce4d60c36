package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.Group
import io.alrelin.core.domain.organization.OrganizationId
import zio.UIO

/** Stores the groups of users. */
trait GroupRepository:
  def findBySlug(slug: String, organizationId: OrganizationId): UIO[Option[Group]]
