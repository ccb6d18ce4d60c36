package io.alrelin.licence

import io.alrelin.admin.service.{License, LicenseLimits, PlatformLicenseService}
import zio.{UIO, ULayer, ZIO, ZLayer}

/**
 * Stand-in for licence verification. No licence key exists here and none is made: every key is refused, none is
 * read, so the platform always runs with the unlicensed limits, under which no application may be created
 * (applicationsLimit Some(0)).
 */
object UnlicensedPlatform extends PlatformLicenseService:
  def getLicense(): UIO[License] = ZIO.succeed(License(LicenseLimits(applicationsLimit = Some(0))))

  val layer: ULayer[PlatformLicenseService] = ZLayer.succeed(this)
