package io.alrelin.admin.repository

import io.alrelin.common.db.Database
import zio.{UIO, URLayer, ZLayer}

/** Stores the display color of labels. */
trait LabelColorRepository:
  /** Label name to color. */
  def getColors(): UIO[Map[String, String]]

object LabelColorRepository:
  val live: URLayer[Database, LabelColorRepository] = ZLayer.fromFunction(LabelColorRepositoryLive(_))

/** A row of label_colors per label. */
final case class LabelColorRepositoryLive(db: Database) extends LabelColorRepository:
  def getColors(): UIO[Map[String, String]] =
    db.run(Database.query(_, "SELECT label, color FROM label_colors")(rs => rs.getString(1) -> rs.getString(2)).toMap)
