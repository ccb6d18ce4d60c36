/*
 * Persists API tokens of two kinds in one api_tokens table. Application-instance tokens are marked
 * by a non-null application_instance column; admin tokens carry a name, a description, a creator
 * and usage times. create flattens either kind into nine positional values, and row rebuilds the
 * matching case from the columns, so the insert order and the column names read back must agree.
 * Lookups go by organization or by hashed key.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.{AdminToken, ApplicationInstanceToken}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import zio.{UIO, URLayer, ZLayer}

import java.sql.{ResultSet, Timestamp}
import java.time.Instant
import java.util.UUID

/** Stores the API keys, each under the hex SHA-256 of the key (`hashedKey`). */
trait TokenRepository:
  def findApplicationInstanceToken(organizationId: OrganizationId): UIO[List[ApiCaller.Token.ApplicationInstanceToken]]

  def create(token: ApiCaller.Token, hashedKey: String): UIO[Unit]

  def findByHashedKey(hashedKey: String): UIO[Option[ApiCaller.Token]]

object TokenRepository:
  val live: URLayer[Database, TokenRepository] = ZLayer.fromFunction(TokenRepositoryLive(_))

final case class TokenRepositoryLive(db: Database) extends TokenRepository:
  private def row(rs: ResultSet): ApiCaller.Token =
    val id  = rs.getObject("id", classOf[UUID])
    val org = OrganizationId(rs.getInt("organization_id"))
    // Whether application_instance is null picks the case: a null value makes the row an
    // AdminToken.
    Option(rs.getString("application_instance")) match
      case Some(instance) => ApplicationInstanceToken(id, org, ResourceName(instance))
      case None           =>
        // Nullable timestamps become None; created_at is required, so `.get` throws if an admin
        // row has none.
        def time(column: String) = Option(rs.getTimestamp(column)).map(_.toInstant)
        AdminToken(id, org, rs.getString("name"), rs.getString("hashed_key"), Option(rs.getString("description")),
          Option(rs.getString("created_by")), time("last_used_at"), time("created_at").get)

  def findApplicationInstanceToken(organizationId: OrganizationId): UIO[List[ApplicationInstanceToken]] =
    // The SQL already keeps only rows with an application instance, so the collect only narrows
    // the static type.
    db.run(c =>
      Database.query(c, "SELECT * FROM api_tokens WHERE organization_id = ? AND application_instance IS NOT NULL", organizationId)(row)
        .collect { case t: ApplicationInstanceToken => t }
    )

  def create(token: ApiCaller.Token, hashedKey: String): UIO[Unit] =
    // Splits the token into its instance name or its admin data; the side that does not apply is
    // None.
    val (instance, admin) = token match
      case t: ApplicationInstanceToken => (Some(t.applicationInstanceName), None)
      case t: AdminToken               => (None, Some(t))
    // The `hashedKey` argument is what is stored as the key. Application-instance tokens get the
    // current time as created_at; admin tokens keep their own createdAt.
    db.run(c =>
      Database.update(c, "INSERT INTO api_tokens VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", token.id, token.organizationId, hashedKey, instance,
        admin.map(_.name), admin.flatMap(_.description), admin.flatMap(_.createdBy), admin.flatMap(_.lastUsedAt).map(Timestamp.from),
        Timestamp.from(admin.fold(Instant.now)(_.createdAt)))
    ).unit

  def findByHashedKey(hashedKey: String): UIO[Option[ApiCaller.Token]] =
    // Takes the first matching row; None when no token has this hash.
    db.run(c => Database.query(c, "SELECT * FROM api_tokens WHERE hashed_key = ?", hashedKey)(row).headOption)
