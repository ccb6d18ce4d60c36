package io.alrelin.admin.repository

import zio.UIO

/** Records the status of one-off data migrations, by migration name. */
trait ManualMigrationRepository:
  def getStatus(migrationName: String): UIO[Option[String]]

  def updateStatus(migrationName: String, status: String): UIO[Unit]
