package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.selfserve.api.ApplicationGroups.ApplicationResourcePermissionDto
import io.circe.parser.decode
import io.circe.syntax.*
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

import java.sql.{Connection, ResultSet}
import scala.collection.immutable.SortedSet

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

  val live: URLayer[Database, ApplicationGroupRepository] = ZLayer.fromFunction(ApplicationGroupRepositoryLive(_))

/** The permissions are stored as JSON in the form the API gives them. */
final case class ApplicationGroupRepositoryLive(db: Database) extends ApplicationGroupRepository:
  private def row(rs: ResultSet) =
    def emails(column: String) = SortedSet.from(strings(rs, column).map(Email(_)))
    ApplicationGroup(
      ResourceName(rs.getString("name")),
      ResourceName(rs.getString("app_name")),
      rs.getString("display_name"),
      rs.getString("description"),
      SortedSet.from(decode[List[ApplicationResourcePermissionDto[?]]](rs.getString("permissions")).toTry.get.map(_.toModel)),
      SortedSet.from(strings(rs, "external_groups")),
      emails("members"),
      emails("members_from_external_groups")
    )

  private def select(where: String, params: Any*) =
    db.run(c => Database.query(c, s"SELECT * FROM application_groups WHERE $where ORDER BY name", params*)(row))

  def findByExternalGroups(externalGroups: List[String]): UIO[List[ApplicationGroup]] =
    select("external_groups && ?", externalGroups.toArray)

  def findByUser(email: Email): UIO[List[ApplicationGroup]] =
    select("? = ANY(members || members_from_external_groups)", email)

  def findByName(name: ResourceName): UIO[Option[ApplicationGroup]] = select("name = ?", name).map(_.headOption)

  def list(forApplication: Option[ResourceName]): UIO[List[ApplicationGroup]] =
    select("app_name = coalesce(?, app_name)", forApplication)

  def delete(name: ResourceName): UIO[Boolean] = db.run(c => Database.update(c, "DELETE FROM application_groups WHERE name = ?", name) > 0)

  def upsert(group: ApplicationGroup): IO[ApplicationGroupRepository.Error, UpsertResult] = save(group, write = true)

  def dryUpsert(group: ApplicationGroup): IO[ApplicationGroupRepository.Error, UpsertResult] = save(group, write = false)

  /** Fails with WrongApplicationError when a permission names an instance that is not one of the group's application. */
  private def save(g: ApplicationGroup, write: Boolean) =
    val instances = g.permissions.map(_.appInstance: String).toArray
    for
      known  <- db.run(c =>
                  Database.query(c, "SELECT DISTINCT name FROM application_instances WHERE application = ? AND name = ANY(?)", g.appName, instances)(_ => ())
                )
      _      <- ZIO.fail(ApplicationGroupRepository.Error.WrongApplicationError()).when(known.size < instances.length)
      stored <- findByName(g.name)
      result <- db.run(c =>
                  upsertResult(stored, g)(if write then
                    Database.update(c, "DELETE FROM application_groups WHERE name = ?", g.name)
                    Database.update(
                      c,
                      "INSERT INTO application_groups VALUES (?, ?, ?, ?, ?::jsonb, ?, ?, ?)",
                      g.name, g.appName, g.displayName, g.description,
                      g.permissions.toList.map(ApplicationResourcePermissionDto.fromModel).asJson.noSpaces,
                      g.externalGroups.toArray, g.members.toArray[String], g.membersFromExternalGroups.toArray[String]
                    )
                  )
                )
    yield result
