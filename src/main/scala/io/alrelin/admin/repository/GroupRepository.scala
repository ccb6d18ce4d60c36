/*
 * Persists user groups and their email memberships, each scoped to an organization. The lookups
 * and create share one row mapper that reads columns by name, so both the `SELECT *` and
 * `RETURNING *` results map to a Group. create inserts or reuses the group first, then adds each
 * member inside the same db.run call.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.Group
import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.{UIO, URLayer, ZLayer}

import java.sql.ResultSet

/** Stores the groups of users. */
trait GroupRepository:
  def findBySlug(slug: String, organizationId: OrganizationId): UIO[Option[Group]]

  /** The groups of the organization that the user belongs to. */
  def findByMember(email: Email, organizationId: OrganizationId): UIO[List[Group]]

  /** Creates the group, or gives the existing one of that slug; the members are added to it. */
  def create(slug: String, organizationId: OrganizationId, members: List[Email]): UIO[Group]

object GroupRepository:
  val live: URLayer[Database, GroupRepository] = ZLayer.fromFunction(GroupRepositoryLive(_))

final case class GroupRepositoryLive(db: Database) extends GroupRepository:
  /**
   * Reads columns by name, so it needs id, slug and organization_id to be present; any other
   * columns are ignored.
   */
  private def row(rs: ResultSet) = Group(rs.getInt("id"), rs.getString("slug"), OrganizationId(rs.getInt("organization_id")))

  def findBySlug(slug: String, organizationId: OrganizationId): UIO[Option[Group]] =
    // Takes the first matching row; None when the organization has no group of that slug.
    db.run(c => Database.query(c, "SELECT * FROM user_groups WHERE slug = ? AND organization_id = ?", slug, organizationId)(row).headOption)

  def findByMember(email: Email, organizationId: OrganizationId): UIO[List[Group]] =
    db.run(c =>
      Database.query(
        c,
        "SELECT g.* FROM user_groups g JOIN group_members m ON m.group_id = g.id WHERE m.email = ? AND g.organization_id = ? ORDER BY g.slug",
        email, organizationId
      )(row)
    )

  def create(slug: String, organizationId: OrganizationId, members: List[Email]): UIO[Group] =
    db.run { c =>
      // The do-nothing-in-effect DO UPDATE makes RETURNING give back the existing row on a
      // conflict, which DO NOTHING would not, so `head` has a row to read for a slug that already
      // exists.
      val group = Database.query(
        c,
        """INSERT INTO user_groups (slug, organization_id) VALUES (?, ?)
          |ON CONFLICT (organization_id, slug) DO UPDATE SET slug = EXCLUDED.slug RETURNING *""".stripMargin,
        slug, organizationId
      )(row).head
      // One insert per member, by position (group id, email); conflicting memberships are skipped.
      // An empty list leaves the membership untouched.
      members.foreach(m => Database.update(c, "INSERT INTO group_members VALUES (?, ?) ON CONFLICT DO NOTHING", group.id, m))
      group
    }
