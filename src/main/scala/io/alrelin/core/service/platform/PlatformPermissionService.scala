package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.model.Permission
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.service.platform.Resource.{GovernanceApplicationInstance, SealedResource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.PermissionError
import zio.IO

/** The RBAC store: resolves the permissions of callers on resources, and keeps the grants of self-serve in sync. */
trait PlatformPermissionService:

  /** The permissions the caller holds on each of the resources; every given resource is a key of the result. */
  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resources: Set[R]): IO[PermissionError, Map[R, Set[PlatformPermission]]]

  /** The permissions the caller holds on the resource. */
  def resolvePermissions[R <: Resource](realm: Realm, caller: ApiCaller, resource: R): IO[PermissionError, Set[PlatformPermission]]

  /** Removes an application and every grant made on it. */
  def deleteApplication(realm: Realm, name: ResourceName): IO[PermissionError, Unit]

  /** Makes the owner (a user, by email, or a group) the owner of the application. */
  def setApplicationOwner(realm: Realm, owner: Either[Email, Resource.Group], application: ResourceName): IO[PermissionError, Unit]

  /** Removes an application instance and the grants made to it. */
  def deleteApplicationInstance(realm: Realm, application: ResourceName, instance: ResourceName): IO[PermissionError, Unit]

  /** Takes from each instance of the application the ownership of the listed resources. */
  def removeApplicationOwnershipOnResources(
      realm: Realm,
      application: ResourceName,
      ownership: Map[GovernanceAppInstanceName, List[SealedResource]]
  ): IO[PermissionError, Unit]

  /**
   * Gives each instance of the application the ownership of the listed resources; the ownership of those in
   * `limitedOwnership` (a subset of them) is limited.
   */
  def addApplicationOwnershipOnResources(
      realm: Realm,
      application: ResourceName,
      ownership: Map[GovernanceAppInstanceName, List[SealedResource]],
      limitedOwnership: Set[SealedResource]
  ): IO[PermissionError, Unit]

  /** Grants the roles on the resource to an application instance. */
  def addApplicationInstanceRoles(
      realm: Realm,
      application: String,
      applicationInstance: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit]

  /** Revokes the roles on the resource from an application instance. */
  def removeApplicationInstanceRoles(
      realm: Realm,
      application: String,
      applicationInstance: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit]

  /** Links the API token with the given id to an application instance. */
  def addApplicationInstanceToken(realm: Realm, application: String, applicationInstance: String, tokenId: String): IO[PermissionError, Unit]

  /** Removes the API token with the given id from the RBAC. */
  def removeApplicationPublicToken(realm: Realm, tokenId: String): IO[PermissionError, Unit]

  /** Removes an application environment (a cluster) from the RBAC. */
  def deleteApplicationEnv(realm: Realm, env: String): IO[PermissionError, Unit]

  /**
   * Replaces the application group: its members, and the permissions it grants, per application instance, on
   * each resource.
   */
  def setApplicationGroup(
      realm: Realm,
      name: ResourceName,
      permissions: Map[GovernanceApplicationInstance, Map[SealedResource, Set[Permission]]],
      members: Set[Email]
  ): IO[PermissionError, Unit]

  /** Removes an application group and the permissions it grants. */
  def deleteApplicationGroup(realm: Realm, name: ResourceName): IO[PermissionError, Unit]

object PlatformPermissionService:
  /** The name of an application instance, as the key of an ownership map. */
  final case class GovernanceAppInstanceName(name: ResourceName)
