/*
 * Persists signed-in users, by email only, through the shared Database.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.User
import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.values.Email
import zio.{Task, UIO, URLayer, ZLayer}

/** Stores the users that have signed in. */
trait UserRepository:
  def findByEmail(email: String): Task[Option[User]]

  /** Stores the user; an existing one is kept. */
  def create(user: User): UIO[Unit]

object UserRepository:
  val live: URLayer[Database, UserRepository] = ZLayer.fromFunction(UserRepositoryLive(_))

final case class UserRepositoryLive(db: Database) extends UserRepository:
  def findByEmail(email: String): Task[Option[User]] =
    // A read inside a transaction that gives a Task; None when no user has this email.
    db.transaction(c => Database.query(c, "SELECT email FROM users WHERE email = ?", email)(rs => User(Email(rs.getString(1)))).headOption)

  def create(user: User): UIO[Unit] =
    // ON CONFLICT DO NOTHING makes storing an existing user a no-op rather than an error.
    db.run(c => Database.update(c, "INSERT INTO users VALUES (?) ON CONFLICT DO NOTHING", user.email)).unit
