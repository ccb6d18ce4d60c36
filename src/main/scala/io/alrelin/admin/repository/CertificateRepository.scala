package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.organization.OrganizationId
import zio.Task

/** Stores the CA certificates that organizations trust. */
trait CertificateRepository:
  def findByOrganizationId(organizationId: OrganizationId): Task[List[Certificate]]
