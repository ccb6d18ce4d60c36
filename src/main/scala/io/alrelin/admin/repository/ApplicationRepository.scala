/*
 * Stores the applications of each organization, reading the owner group as its slug through a join
 * on user_groups. The Sql helpers are shared by the repositories of this package: `strings` reads
 * a text array column and `upsertResult` decides Created, Updated or NotChanged and runs the write
 * only when needed. `delete` refuses while instances of the application exist, and `upsert`
 * rebuilds the stored row as an ApplicationRequest to compare it with the request.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.common.db.Database
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{Application, ApplicationRequest}
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO, URLayer, ZLayer}

import java.sql.ResultSet

/** Stores the applications of each organization. */
trait ApplicationRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[Application]]

  def list(organizationId: OrganizationId): UIO[List[Application]]

  /** An application that still has instances cannot be deleted. */
  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationRepository.ApplicationHasInstance, Boolean]

  def upsert(organizationId: OrganizationId, request: ApplicationRequest): UIO[UpsertResult]

object ApplicationRepository:
  /**
   * `name` is the application that still has instances.
   */
  final case class ApplicationHasInstance(name: ResourceName)

  val live: URLayer[Database, ApplicationRepository] = ZLayer.fromFunction(ApplicationRepositoryLive(_))

/** Helpers of the SQL repositories of this package. */
private[repository] object Sql:
  /**
   * The column must hold a SQL array of text, since its elements are cast to Array[String].
   */
  def strings(rs: ResultSet, column: String): List[String] = rs.getArray(column).getArray.asInstanceOf[Array[String]].toList

  /** NotChanged when the stored value is the wanted one; otherwise `write` runs and the answer is Created or Updated. */
  def upsertResult[A](stored: Option[A], wanted: A)(write: => Unit): UpsertResult =
    // `write` is a by-name argument, so it runs only when a change is needed: stored None gives a
    // write and Created, stored equal to wanted gives NotChanged without writing, and a different
    // stored value gives a write and Updated.
    if stored.contains(wanted) then UpsertResult.NotChanged
    else
      write
      if stored.isEmpty then UpsertResult.Created else UpsertResult.Updated

import Sql.*
import ApplicationRepository.ApplicationHasInstance

final case class ApplicationRepositoryLive(db: Database) extends ApplicationRepository:
  /**
   * The inner join leaves out any application whose owner_group_id matches no user_groups row; the
   * group is returned by slug, not by id.
   */
  private val select =
    "SELECT a.name, a.title, a.description, g.slug, a.topic_policy_ref FROM applications a JOIN user_groups g ON g.id = a.owner_group_id WHERE a.organization_id = ?"

  private def row(rs: ResultSet) =
    // A null description becomes None; the owner is the group slug in column 4.
    Application(ResourceName(rs.getString(1)), rs.getString(2), Option(rs.getString(3)), rs.getString(4), rs.getString(5))

  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[Application]] =
    db.run(c => Database.query(c, s"$select AND a.name = ?", organizationId, name)(row).headOption)

  def list(organizationId: OrganizationId): UIO[List[Application]] =
    db.run(c => Database.query(c, s"$select ORDER BY a.name", organizationId)(row))

  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationHasInstance, Boolean] =
    db.run { c =>
      // Any row of an instance of this application blocks the delete.
      val hasInstance = Database.query(c, "SELECT 1 FROM application_instances WHERE organization_id = ? AND application = ?", organizationId, name)(_ => ())
      if hasInstance.nonEmpty then Left(ApplicationHasInstance(name))
      else Right(Database.update(c, "DELETE FROM applications WHERE organization_id = ? AND name = ?", organizationId, name) > 0)
    }.absolve

  def upsert(organizationId: OrganizationId, request: ApplicationRequest): UIO[UpsertResult] =
    db.run { c =>
      // Rebuilt with the request's own name and the owner group id as an Int, so that equality
      // with the request compares only the stored fields.
      val stored = Database.query(
        c,
        "SELECT title, description, owner_group_id, topic_policy_ref FROM applications WHERE organization_id = ? AND name = ?",
        organizationId,
        request.name
      )(rs => ApplicationRequest(request.name, rs.getString(1), Option(rs.getString(2)), rs.getInt(3), rs.getString(4)))
      // VALUES is positional: organization, name, title, description, owner group id and topic
      // policy ref must follow the table's column order.
      upsertResult(stored.headOption, request)(
        Database.update(
          c,
          """INSERT INTO applications VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (organization_id, name) DO UPDATE
            |SET title = EXCLUDED.title, description = EXCLUDED.description, owner_group_id = EXCLUDED.owner_group_id,
            |topic_policy_ref = EXCLUDED.topic_policy_ref""".stripMargin,
          organizationId, request.name, request.title, request.description, request.ownerGroupId, request.topicPolicyRef
        )
      )
    }
