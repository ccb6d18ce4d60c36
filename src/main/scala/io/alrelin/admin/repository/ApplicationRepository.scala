package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{Application, ApplicationRequest}
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO}

/** Stores the applications of each organization. */
trait ApplicationRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[Application]]

  def list(organizationId: OrganizationId): UIO[List[Application]]

  /** An application that still has instances cannot be deleted. */
  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationRepository.ApplicationHasInstance, Boolean]

  def upsert(organizationId: OrganizationId, request: ApplicationRequest): UIO[UpsertResult]

object ApplicationRepository:
  final case class ApplicationHasInstance(name: ResourceName)
