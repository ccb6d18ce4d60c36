package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.selfserve.ApplicationGroupService.Error
import zio.*

trait ApplicationGroupService {

  /**
   * Groups whose application the caller cannot edit are left out of the result. Missing rights do
   * not fail the call.
   */
  def list(apiCaller: ApiCaller, forApplication: Option[ResourceName] = None): IO[Error.AccessForbidden, List[ApplicationGroup]]

  /**
   * A missing group gives None without any access check. An existing group fails if the caller
   * cannot edit its application.
   */
  def findByName(apiCaller: ApiCaller, name: ResourceName): IO[Error.AccessForbidden, Option[ApplicationGroup]]

  // Synchronize groups members and permission to these groups for a user based on is external groups linked to groups in database
  def synchronizeExternalGroups(userMail: String, externalGroups: List[String]): IO[Throwable, Unit]

  // Fails if the user outside the remove cannot access the resource by its own
  def delete(apiCaller: ApiCaller, name: ResourceName): IO[Error.AccessForbidden, Boolean]

  // Fails if the user outside the remove cannot access the resource by its own
  def upsert(apiCaller: ApiCaller, resource: ApplicationGroup, dryRun: Boolean): IO[ApplicationGroupRepository.Error | Error, UpsertResult]

}

object ApplicationGroupService {

  enum Error extends Exception:
    case AccessForbidden(appName: ResourceName, groupName: ResourceName) extends Error
    case ApplicationNotFound(app: ResourceName) extends Error
    case ForbiddenReservedGroupName(name: ResourceName) extends Error
    case KafkaClusterNotFound(name: ResourceName) extends Error
    case KafkaConnectNotFound(name: ResourceName) extends Error
    case SchemaRegistryMismatch(wrongClusters: Set[ResourceName]) extends Error
    case ExposedSchemaRegistryNotFound(clusterName: ResourceName) extends Error
    case SelfServeNotEnabled extends Error

  /**
   * ZLayer.derive builds this from the ApplicationGroupServiceLive constructor, so the
   * dependencies listed here must match its parameters.
   */
  def live: ZLayer[
    ApplicationGroupRepository
      & UserRepository
      & ApplicationInstanceRepository
      & PlatformPermissionService
      & KafkaClusterRepository
      & AuditLogEventRepository,
    Throwable,
    ApplicationGroupService
  ] =
    ZLayer.derive[ApplicationGroupServiceLive]
}
