package io.alrelin.admin.service

import zio.UIO

/** The licence the platform runs under. */
trait PlatformLicenseService:
  def getLicense(): UIO[License]

final case class License(limits: LicenseLimits)

/** @param applicationsLimit the most applications an organization may have; None means no limit. */
final case class LicenseLimits(applicationsLimit: Option[Int])
