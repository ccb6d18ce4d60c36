/*
 * Keeps a free-form status string for each named one-off migration in the manual_migrations table,
 * read and written through the shared Database.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import zio.{UIO, URLayer, ZLayer}

/** Records the status of one-off data migrations, by migration name. */
trait ManualMigrationRepository:
  def getStatus(migrationName: String): UIO[Option[String]]

  def updateStatus(migrationName: String, status: String): UIO[Unit]

object ManualMigrationRepository:
  val live: URLayer[Database, ManualMigrationRepository] = ZLayer.fromFunction(ManualMigrationRepositoryLive(_))

final case class ManualMigrationRepositoryLive(db: Database) extends ManualMigrationRepository:
  def getStatus(migrationName: String): UIO[Option[String]] =
    // None means no status has been recorded for this migration name yet.
    db.run(c => Database.query(c, "SELECT status FROM manual_migrations WHERE name = ?", migrationName)(_.getString(1)).headOption)

  def updateStatus(migrationName: String, status: String): UIO[Unit] =
    // Upsert by name: the first call inserts a row, later calls overwrite its status, so the last
    // status written wins.
    db.run(c =>
      Database.update(c, "INSERT INTO manual_migrations VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET status = EXCLUDED.status", migrationName, status)
    ).unit
