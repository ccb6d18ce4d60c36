/*
 * Reads and writes one jsonb label map per resource name, keyed by the scope columns plus name,
 * which are also the conflict target. Every query shares one WHERE clause, so callers must pass
 * scope values in the order the scope columns were given.
 */
package io.alrelin.metadata.db.repository

import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.LabelKey
import io.circe.parser.decode
import io.circe.syntax.*
import zio.UIO

import java.sql.Connection

/** The labels of one kind of resource: a row of `table` per labelled resource, found by the `scope` columns and `name`. */
private[repository] final class LabelStore(db: Database, table: String, scope: String*):
  private type Labels = Map[LabelKey, String]
  /**
   * For scope (organization_id, cluster_id) this yields organization_id = ? AND cluster_id = ? AND
   * name = ANY(?).
   */
  private val where = scope.map(_ + " = ? AND ").mkString + "name = ANY(?)"

  def get[N](scopeValues: Seq[Any], names: Seq[String], wrap: String => N): UIO[Map[N, Labels]] =
    db.run(read(_, scopeValues, names)).map(_.map((n, l) => wrap(n) -> l))

  def getOne(scopeValues: Seq[Any], name: String): UIO[Option[Labels]] = get(scopeValues, Seq(name), identity).map(_.get(name))

  /** Replaces the labels (empty: deletes the row), also writing the `more` columns; true when they changed. */
  def upsert(scopeValues: Seq[Any], more: Seq[(String, Any)], name: String, labels: Labels): UIO[Boolean] =
    db.run { c =>
      // A missing row counts as no labels, so writing an empty map for an unlabelled name changes
      // nothing and returns false.
      val changed = read(c, scopeValues, Seq(name)).getOrElse(name, Map.empty) != labels
      val cols    = scope ++ more.map(_._1) :+ "name"
      val set     = (more.map(_._1) :+ "labels").map(c => s"$c = EXCLUDED.$c").mkString(", ")
      // The name is wrapped in an array to fit name = ANY(?).
      if changed && labels.isEmpty then Database.update(c, s"DELETE FROM $table WHERE $where", (scopeValues :+ Array(name))*)
      else if changed then
        Database.update(
          c,
          s"INSERT INTO $table (${cols.mkString(", ")}, labels) VALUES (${"?, " * cols.size}?::jsonb) ON CONFLICT (${scope.mkString(", ")}, name) DO UPDATE SET $set",
          (scopeValues ++ more.map(_._2) :+ name :+ labels.asJson.noSpaces)*
        )
      changed
    }

  private def read(c: Connection, scopeValues: Seq[Any], names: Seq[String]): Map[String, Labels] =
    Database.query(c, s"SELECT name, labels FROM $table WHERE $where", (scopeValues :+ names.toArray)*)(rs =>
      rs.getString(1) -> decode[Labels](rs.getString(2)).toTry.get
    ).toMap
