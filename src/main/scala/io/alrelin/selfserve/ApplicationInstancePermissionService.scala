/*
 * Defines the contract for managing permissions in which one application instance grants another
 * access to a resource it owns, along with the typed errors those operations raise, each tied to a
 * console error kind, title and message. The live layer pulls seven services from the ZIO
 * environment and hands them to ApplicationInstancePermissionServiceLive.
 * appInstancePermissionToRole is shared by the create and delete paths. It turns a resource type
 * and a Read or Write permission into the set of builtin role ids to grant or revoke, and it fails
 * for combinations that have no role mapping.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository._
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues._
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve._
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio._

trait ApplicationInstancePermissionService {

  /**
   * Looks up a single permission by name within the caller's organization; when nothing is stored
   * under that name, the result is an empty Option rather than an error.
   */
  def findByName(
    apiCaller: ApiCaller,
    name: ResourceName
  ): IO[ApplicationInstancePermissionService.Error.NotAllowed, Option[ApplicationInstancePermission]]

  def list(
    apiCaller: ApiCaller,
    filterByGrantedTo: Option[ResourceName] = None,
    filterByApplicationInstance: Option[ResourceName] = None,
    filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]]

  /**
   * The Boolean reports whether the repository removed a stored permission; the live
   * implementation writes its delete audit event only when it is true.
   */
  def delete(apiCaller: ApiCaller, name: ResourceName): IO[ApplicationInstancePermissionService.Error, Boolean]

  def upsert(
    apiCaller: ApiCaller,
    permission: ApplicationInstancePermission
  ): IO[ApplicationInstancePermissionService.Error, UpsertResult]

  def dryUpsert(
    apiCaller: ApiCaller,
    permission: ApplicationInstancePermission
  ): IO[ApplicationInstancePermissionService.Error, UpsertResult]

  /**
   * Re-applies RBAC roles for every stored permission of the default organization; grants are only added,
   * never removed.
   */
  def recreateRbac(): UIO[Unit]

  /**
   * Package-private so that sibling code can revoke a permission's RBAC roles from names and ids
   * it has already resolved. application and applicationInstance identify the instance that
   * received the grant, and connectId is only filled for connector resources.
   */
  private[selfserve] def deleteRbac(
    organizationId: OrganizationId,
    permission: ApplicationInstancePermission,
    application: String,
    applicationInstance: String,
    clusterId: ClusterId,
    connectId: Option[KafkaConnectId]
  ): IO[ApplicationInstancePermissionService.Error, Unit]
}

object ApplicationInstancePermissionService {

  /**
   * Sealed, so every failure of the service is one of the cases below; the constructor arguments
   * feed ConsoleError, whose kind classifies the failure as NotFound, BadRequest or Forbidden.
   */
  sealed abstract class Error(consoleErrorKind: ConsoleErrorKind, title: String, message: String)
      extends ConsoleError(consoleErrorKind, title, message)
  object Error {
    final case class ClusterNotFound(clusterSlug: ClusterSlug)
        extends Error(
          ConsoleErrorKind.NotFound,
          "Cluster not found",
          s"Could not find KafkaCluster with technical id: ${clusterSlug}"
        )
    final case class KafkaConnectNotFound(connectCluster: KafkaConnectSlug)
        extends Error(
          ConsoleErrorKind.NotFound,
          "Kafka Connect not found",
          s"Could not find Kafka Connect with slug: ${connectCluster}"
        )
    final case class KafkaConnectNotSetForResource(resource: ResourceName)
        extends Error(
          ConsoleErrorKind.BadRequest,
          "Kafka Connect not set",
          s"Kafka Connect cluster not set for resource: ${resource}"
        )
    /**
     * The offending name is kept in the field, while the message text is the same for every name.
     */
    final case class ApplicationInstancePermissionCantBeModified(appInstancePermissionName: ResourceName)
        extends Error(ConsoleErrorKind.BadRequest, "Immutable spec", s"Field `spec` is immutable")
    final case class ApplicationInstanceNotFound(appInstance: ResourceName)
        extends Error(
          ConsoleErrorKind.NotFound,
          "ApplicationInstance not found",
          s"Could not find ApplicationInstance with name: ${appInstance}"
        )
    final case class ApplicationInstanceDontOwnResource(appInstance: ResourceName, resource: String)
        extends Error(
          ConsoleErrorKind.BadRequest,
          "ApplicationInstance doesn't own resource",
          s"ApplicationInstance ${appInstance} doesn't own resource ${resource}"
        )
    /**
     * Carries both the missing platform permission and the instance it was checked against, so the
     * Forbidden message names both.
     */
    final case class NotAllowed(missingPermission: PlatformPermission, onApplicationInstance: ResourceName)
        extends Error(
          ConsoleErrorKind.Forbidden,
          "Forbidden",
          s"Missing ${missingPermission} on app instance ${onApplicationInstance}"
        )
    final case class UnsupportedApplicationInstancePermission(resourceType: ResourceType, resourcePermission: ResourcePermission)
        extends Error(
          ConsoleErrorKind.BadRequest,
          "Unsupported permission kind",
          s"Permission ${resourcePermission} is not supported on resources of type ${resourceType}"
        )
    /**
     * Both instances in a permission must sit on the same Kafka cluster; both names and both
     * cluster slugs are reported so that the mismatch is visible.
     */
    final case class CannotCreatePermissionOnDifferentClusters(
      appInstance1: ResourceName,
      cluster1: ClusterSlug,
      appInstance2: ResourceName,
      cluster2: ClusterSlug
    ) extends Error(
          ConsoleErrorKind.BadRequest,
          "ApplicationInstancePermission must be defined between two application instances on the same cluster",
          s"Application instance ${appInstance1} is on cluster ${cluster1} while application instance ${appInstance2} is on cluster ${cluster2}"
        )
  }

  // format: off
  val live: URLayer[ApplicationInstancePermissionRepository 
      with ApplicationInstanceRepository 
      with KafkaClusterRepository 
      with PlatformPermissionService
      with AuditLogService 
      with AclService 
      with AuditLogEventRepository, ApplicationInstancePermissionService] = {
    // Resolves each dependency from the environment once, when the layer is built, so a single
    // live instance serves everything that depends on this layer.
    ZLayer.scoped {
      for {
        appInstancePermissionRepository <- ZIO.service[ApplicationInstancePermissionRepository]
        appInstanceRepository           <- ZIO.service[ApplicationInstanceRepository]
        kafkaClusterRepository          <- ZIO.service[KafkaClusterRepository]
        permissions                     <- ZIO.service[PlatformPermissionService]
        auditLog                        <- ZIO.service[AuditLogService]
        auditLogRepository              <- ZIO.service[AuditLogEventRepository]
        aclService                      <- ZIO.service[AclService]
      } yield new ApplicationInstancePermissionServiceLive(
        appInstancePermissionRepository,
        appInstanceRepository,
        kafkaClusterRepository,
        permissions,
        auditLog,
        auditLogRepository,
        aclService
      )
    }
  }

  // format: on
  def appInstancePermissionToRole(permission: ApplicationInstancePermission): IO[Error, Set[RoleId]] =
    // Dispatches first on resource type, then on Read or Write. For example, Write on a Topic
    // yields three roles (consume, produce, view config), while Read yields two (consume, view
    // config). For topics and connectors, the Write set always contains the Read set.
    permission.resource.`type` match {
      case ResourceType.Topic =>
        for {
          roleId <- permission.permission match {
            case ResourcePermission.Read  => ZIO.succeed(Set(BuiltinRole.TopicConsume.id, BuiltinRole.TopicViewConfig.id))
            case ResourcePermission.Write => ZIO.succeed(Set(BuiltinRole.TopicConsume.id, BuiltinRole.TopicProduce.id, BuiltinRole.TopicViewConfig.id))
          }
        } yield roleId

      // Consumer groups have no role mapping: both Read and Write fail with
      // UnsupportedApplicationInstancePermission, so granting and revoking RBAC both fail for
      // them.
      case ResourceType.ConsumerGroup =>
        for {
          roleId <- permission.permission match {
            case ResourcePermission.Read  => ZIO.fail(Error.UnsupportedApplicationInstancePermission(permission.resource.`type`, permission.permission))
            case ResourcePermission.Write => ZIO.fail(Error.UnsupportedApplicationInstancePermission(permission.resource.`type`, permission.permission))
          }
        } yield roleId

      // Subjects support only Read, which maps to the single view role; Write fails as
      // unsupported.
      case ResourceType.Subject =>
        for {
          roleId <- permission.permission match {
            case ResourcePermission.Read  => ZIO.succeed(Set(BuiltinRole.SubjectView.id))
            case ResourcePermission.Write => ZIO.fail(Error.UnsupportedApplicationInstancePermission(permission.resource.`type`, permission.permission))
          }
        } yield roleId

      // The connect cluster is checked before the permission kind, so a connector permission
      // without one fails with KafkaConnectNotSetForResource, reporting the permission's name,
      // whether it asks for Read or Write.
      case ResourceType.Connector =>
        if (permission.resource.connectCluster.nonEmpty) {
          for {
            roleId <- permission.permission match {
              case ResourcePermission.Read  => ZIO.succeed(Set(BuiltinRole.KafkaConnectViewConfig.id))
              case ResourcePermission.Write => ZIO.succeed(Set(BuiltinRole.KafkaConnectEditConfig.id, BuiltinRole.KafkaConnectViewConfig.id))
            }
          } yield roleId
        } else ZIO.fail(Error.KafkaConnectNotSetForResource(permission.name))
    }
}
