/*
 * Fails with an error supplied by the caller unless the API caller holds the given platform
 * permission on the named governance application.
 */
package io.alrelin.selfserve

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import zio.ZIO

object ApplicationPermissionUtils:
  def failUnlessApiCallerHasPermissionOnApp[E](apiCaller: ApiCaller, platformPermission: PlatformPermission, applicationName: ResourceName)(error: E): ZIO[PlatformPermissionService, E, Unit] =
    ZIO
      .fail(error)
      .unlessZIO(
        Check
          .that(apiCaller)
          .hasPermission(platformPermission)
          .onResource(Resource.GovernanceApplication(applicationName))
          .hasAllPermissions()
          .orDie
      )
      .unit
