/*
 * Keeps the permissions that one application instance grants another on a cluster resource, one
 * row per permission in application_instance_permissions, always scoped by organization. Every
 * read goes through `select`, which adds the organization filter and maps each row by column
 * position through `row`, so `columns` and `row` must list the columns in the same order. `create`
 * only ever inserts: it reads any stored row of the same name first, then inserts, reports an
 * identical duplicate, or refuses a change. `countSubscribedApplication` joins clusters and
 * instances to count the distinct applications that read or write a topic.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.*
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.{IO, UIO, URLayer, ZLayer}

import java.sql.{Connection, ResultSet}

/** Stores the permissions that application instances grant each other on their resources. */
trait ApplicationInstancePermissionRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstancePermission]]

  def list(
      organizationId: OrganizationId,
      filterByGrantedTo: Option[ResourceName] = None,
      filterByApplicationInstance: Option[ResourceName] = None,
      filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]]

  def delete(organizationId: OrganizationId, name: ResourceName): UIO[Boolean]

  /**
   * True when the permission was stored, false when the same permission already exists. A stored
   * permission of that name with a different content cannot be modified and fails.
   */
  def create(
      organizationId: OrganizationId,
      request: ApplicationInstancePermissionRequest
  ): IO[ApplicationInstancePermissionRepository.ApplicationInstancePermissionCantBeModified, Boolean]

  /** How many application instances are granted read (consumers) and write (producers) access to the resource. */
  def countSubscribedApplication(
      organizationId: OrganizationId,
      clusterId: ClusterSlug,
      topicName: TopicName,
      resourceType: ResourceType
  ): UIO[ApplicationInstancePermissionRepository.ResourcePermissionStats]

object ApplicationInstancePermissionRepository:
  /**
   * `consumers` is the count for the Read permission and `producers` for Write; either is 0 when
   * no matching permission exists.
   */
  final case class ResourcePermissionStats(consumers: Int, producers: Int)

  /**
   * Carries the name of the stored permission whose content differs from the request.
   */
  final case class ApplicationInstancePermissionCantBeModified(appInstancePermissionName: ResourceName)

  val live: URLayer[Database, ApplicationInstancePermissionRepository] = ZLayer.fromFunction(ApplicationInstancePermissionRepositoryLive(_))

import ApplicationInstancePermissionRepository.*

final case class ApplicationInstancePermissionRepositoryLive(db: Database) extends ApplicationInstancePermissionRepository:
  /**
   * This order is the order in which `row` reads columns 1 to 9 and the order of the last nine
   * placeholders of the insert in `create`; organization_id and cluster_id are not in it, so they
   * are never read back.
   */
  private val columns = "name, application, app_instance, resource_type, resource_name, pattern_type, connect_cluster, permission, granted_to"

  /**
   * A null connect_cluster becomes None, and so does a stored text that KafkaConnectSlug.from
   * rejects, instead of failing the read.
   */
  private def row(rs: ResultSet) =
    ApplicationInstancePermission(
      ResourceName(rs.getString(1)),
      ResourceName(rs.getString(2)),
      ResourceName(rs.getString(3)),
      Resource(
        ResourceType.withName(rs.getString(4)),
        rs.getString(5),
        ResourcePatternType.valueOf(rs.getString(6)),
        Option(rs.getString(7)).flatMap(KafkaConnectSlug.from(_).toOption)
      ),
      ResourcePermission.valueOf(rs.getString(8)),
      ResourceName(rs.getString(9))
    )

  /**
   * The organization id is always the first bound value, so `params` must follow it in the order
   * of the placeholders in `where`; `where` is spliced in as SQL text, so callers pass fixed SQL
   * and put values in `params`.
   */
  private def select(c: Connection, where: String, params: Any*) =
    Database.query(c, s"SELECT $columns FROM application_instance_permissions WHERE organization_id = ? AND $where", params*)(row)

  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstancePermission]] =
    db.run(select(_, "name = ?", organizationId, name).headOption)

  def list(
      organizationId: OrganizationId,
      filterByGrantedTo: Option[ResourceName] = None,
      filterByApplicationInstance: Option[ResourceName] = None,
      filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]] =
    // With coalesce, a filter left as None compares each column with itself; for example
    // filterByApplication = Some(billing) and the others None keeps only rows whose application is
    // billing, ordered by name.
    db.run(
      select(
        _,
        "granted_to = coalesce(?, granted_to) AND app_instance = coalesce(?, app_instance) AND application = coalesce(?, application) ORDER BY name",
        organizationId, filterByGrantedTo, filterByApplicationInstance, filterByApplication
      )
    )

  def delete(organizationId: OrganizationId, name: ResourceName): UIO[Boolean] =
    // True when at least one row was deleted, false when no permission of that name exists in the
    // organization.
    db.run(c => Database.update(c, "DELETE FROM application_instance_permissions WHERE organization_id = ? AND name = ?", organizationId, name) > 0)

  def create(organizationId: OrganizationId, r: ApplicationInstancePermissionRequest): IO[ApplicationInstancePermissionCantBeModified, Boolean] =
    // Built from the request without its clusterId, so the comparison below ignores the cluster: a
    // request differing only in clusterId counts as the same permission.
    val wanted = ApplicationInstancePermission(r.name, r.application, r.appInstance, r.resource, r.permission, r.grantedTo)
    db.run { c =>
      select(c, "name = ?", organizationId, r.name) match
        case Nil =>
          // Enum values are stored as the text `row` parses back (entryName for the type, toString
          // for pattern and permission); a None connect cluster is bound as is.
          Database.update(
            c,
            s"INSERT INTO application_instance_permissions (organization_id, cluster_id, $columns) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            organizationId, r.clusterId, r.name, r.application, r.appInstance, r.resource.`type`.entryName, r.resource.name,
            r.resource.patternType.toString, r.resource.connectCluster.map(_.value), r.permission.toString, r.grantedTo
          )
          Right(true)
        // A stored row equal to the request gives Right(false) and writes nothing; any difference
        // in name, application, instance, resource, permission or grantee gives the error.
        case stored => Either.cond(stored.contains(wanted), false, ApplicationInstancePermissionCantBeModified(r.name))
    }.absolve

  /** Distinct applications of the granted instances, on a resource equal to the topic or a prefix of it. */
  def countSubscribedApplication(organizationId: OrganizationId, clusterId: ClusterSlug, topicName: TopicName, resourceType: ResourceType): UIO[ResourcePermissionStats] =
    // A permission matches when its resource name equals the topic or, with the Prefixed pattern,
    // is a prefix of it: a Prefixed grant on orders. matches topic orders.eu. The join on
    // granted_to counts the grantee's application, and DISTINCT counts two instances of one
    // application once.
    db.run { c =>
      val counts = Database.query(
        c,
        """SELECT p.permission, count(DISTINCT i.application) FROM application_instance_permissions p
          |JOIN kafka_clusters k ON k.id = p.cluster_id
          |JOIN application_instances i ON i.organization_id = p.organization_id AND i.name = p.granted_to
          |WHERE p.organization_id = ? AND k.slug = ? AND p.resource_type = ?
          |AND (p.resource_name = ? OR (p.pattern_type = 'Prefixed' AND starts_with(?, p.resource_name)))
          |GROUP BY p.permission""".stripMargin,
        organizationId, clusterId, resourceType.entryName, topicName, topicName
      )(rs => rs.getString(1) -> rs.getInt(2)).toMap
      // Permissions are grouped by their stored text, so only the Read and Write groups are used;
      // a missing group counts as 0.
      ResourcePermissionStats(counts.getOrElse("Read", 0), counts.getOrElse("Write", 0))
    }
