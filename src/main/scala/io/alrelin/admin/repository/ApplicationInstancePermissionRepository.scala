package io.alrelin.admin.repository

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{ApplicationInstancePermission, ApplicationInstancePermissionRequest, ResourceType}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.{IO, UIO}

/** Stores the permissions that application instances grant each other on their resources. */
trait ApplicationInstancePermissionRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstancePermission]]

  def list(
      organizationId: OrganizationId,
      filterByGrantedTo: Option[ResourceName] = None,
      filterByApplicationInstance: Option[ResourceName] = None,
      filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]]

  def delete(organizationId: OrganizationId, name: ResourceName): UIO[Boolean]

  /**
   * True when the permission was stored, false when the same permission already exists. A stored
   * permission of that name with a different content cannot be modified and fails.
   */
  def create(
      organizationId: OrganizationId,
      request: ApplicationInstancePermissionRequest
  ): IO[ApplicationInstancePermissionRepository.ApplicationInstancePermissionCantBeModified, Boolean]

  /** How many application instances are granted read (consumers) and write (producers) access to the resource. */
  def countSubscribedApplication(
      organizationId: OrganizationId,
      clusterId: ClusterSlug,
      topicName: TopicName,
      resourceType: ResourceType
  ): UIO[ApplicationInstancePermissionRepository.ResourcePermissionStats]

object ApplicationInstancePermissionRepository:
  final case class ResourcePermissionStats(consumers: Int, producers: Int)

  final case class ApplicationInstancePermissionCantBeModified(appInstancePermissionName: ResourceName)
