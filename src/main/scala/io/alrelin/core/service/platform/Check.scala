package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.PermissionError
import zio.{Trace, ZIO}

/**
 * A fluent permission check:
 * `Check.that(caller).hasPermission(p1).hasPermission(p2).onResource(resource).hasAllPermissions`
 * is true when the caller holds every asked permission on the resource, in the realm of its organization (or of the
 * organization given to `that`).
 */
object Check:
  def that(caller: ApiCaller): CheckBuilder = CheckBuilder(caller.organizationId, caller, Set.empty)

  def that(organizationId: OrganizationId, caller: ApiCaller): CheckBuilder = CheckBuilder(organizationId, caller, Set.empty)

  final case class CheckBuilder(organizationId: OrganizationId, caller: ApiCaller, permissions: Set[PlatformPermission]):
    def hasPermission(permission: PlatformPermission): CheckBuilder = copy(permissions = permissions + permission)

    def onResource(resource: Resource): ResourceCheck = ResourceCheck(organizationId, caller, permissions, resource)

  final case class ResourceCheck(organizationId: OrganizationId, caller: ApiCaller, permissions: Set[PlatformPermission], resource: Resource):
    /** Resolves the caller's permissions on the resource; true when all the asked ones are among them. */
    def hasAllPermissions(implicit trace: Trace): ZIO[PlatformPermissionService, PermissionError, Boolean] =
      ZIO
        .serviceWithZIO[PlatformPermissionService](_.resolvePermissions(Realm.fromOrganizationId(organizationId), caller, resource))
        .map(held => permissions.subsetOf(held))
