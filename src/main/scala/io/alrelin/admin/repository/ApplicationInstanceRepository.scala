package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{ApplicationInstance, ApplicationInstanceRequest, Resource}
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO}

/** Stores the application instances of each organization. */
trait ApplicationInstanceRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstance]]

  /** All instances, or only those of the given application. */
  def list(organizationId: OrganizationId, forApplication: Option[ResourceName]): UIO[List[ApplicationInstance]]

  /** False when no instance of that name exists. */
  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationInstanceRepository.DeleteError, Boolean]

  def upsert(organizationId: OrganizationId, request: ApplicationInstanceRequest): IO[ApplicationInstanceRepository.UpsertError, UpsertResult]

  /** The resources on this cluster owned by the other application instances, each with its owner's name. */
  def findResourceOfClusterNotOwnByApp(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      appInstanceName: ResourceName
  ): UIO[List[(ApplicationInstanceRepository.Owner, Resource)]]

object ApplicationInstanceRepository:
  /** The name of the application instance that owns a resource. */
  type Owner = String

  sealed trait DeleteError
  final case class ApplicationInstanceHasPermission(name: ResourceName) extends DeleteError
  final case class ApplicationInstanceHasGroup(name: ResourceName)      extends DeleteError

  sealed trait UpsertError
  final case class ApplicationInstanceNameConflict(name: ResourceName) extends UpsertError
  final case class ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(serviceAccount: String, appInstance: ResourceName)
      extends UpsertError
  final case class PolicyReferenceUnknown(policiesRefs: Set[ResourceName]) extends UpsertError
