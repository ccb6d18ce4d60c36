package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.values.{Email, ResourceName}
import zio.{IO, UIO}

/** Stores the application groups. Groups are not scoped by organization. */
trait ApplicationGroupRepository:
  /** The groups linked to at least one of these external (identity provider) groups. */
  def findByExternalGroups(externalGroups: List[String]): UIO[List[ApplicationGroup]]

  /** The groups that count this user as a member, directly or through an external group. */
  def findByUser(email: Email): UIO[List[ApplicationGroup]]

  def findByName(name: ResourceName): UIO[Option[ApplicationGroup]]

  def list(forApplication: Option[ResourceName]): UIO[List[ApplicationGroup]]

  def delete(name: ResourceName): UIO[Boolean]

  def upsert(group: ApplicationGroup): IO[ApplicationGroupRepository.Error, UpsertResult]

  /** Reports what `upsert` would do, without writing. */
  def dryUpsert(group: ApplicationGroup): IO[ApplicationGroupRepository.Error, UpsertResult]

object ApplicationGroupRepository:
  sealed abstract class Error(message: String) extends Exception(message)

  object Error:
    /** A permission of the group names an application instance (or its cluster) that is not stored. */
    final case class WrongApplicationError() extends Error("The group refers to an unknown application instance")
