/*
 * Stores the application instances of each organization, each linked by cluster_id to a
 * kafka_clusters row whose slug is read back, with its resources kept as JSON and its policy
 * references as a text array. Reads share the `select` prefix and `row`. `delete` refuses while a
 * permission or a group still names the instance, and `upsert` checks the name's application,
 * service-account reuse and policy references, in that order, before an insert-or-update whose
 * outcome comes from upsertResult. `findResourceOfClusterNotOwnByApp` flattens the resources of
 * the other instances on a cluster into one list.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{ApplicationInstance, ApplicationInstanceRequest, Resource, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax.*
import zio.{IO, UIO, URLayer, ZLayer}

import java.sql.ResultSet
import java.util.UUID

/** Stores the application instances of each organization. */
trait ApplicationInstanceRepository:
  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstance]]

  /** All instances, or only those of the given application. */
  def list(organizationId: OrganizationId, forApplication: Option[ResourceName]): UIO[List[ApplicationInstance]]

  /** False when no instance of that name exists. */
  def delete(organizationId: OrganizationId, name: ResourceName): IO[ApplicationInstanceRepository.DeleteError, Boolean]

  def upsert(organizationId: OrganizationId, request: ApplicationInstanceRequest): IO[ApplicationInstanceRepository.UpsertError, UpsertResult]

  /** The resources on this cluster owned by the other application instances, each with its owner's name. */
  def findResourceOfClusterNotOwnByApp(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      appInstanceName: ResourceName
  ): UIO[List[(ApplicationInstanceRepository.Owner, Resource)]]

object ApplicationInstanceRepository:
  /** The name of the application instance that owns a resource. */
  type Owner = String

  /**
   * The reasons a delete is refused; permissions are checked before groups, so an instance named
   * by both gets ApplicationInstanceHasPermission.
   */
  sealed trait DeleteError
  final case class ApplicationInstanceHasPermission(name: ResourceName) extends DeleteError
  final case class ApplicationInstanceHasGroup(name: ResourceName)      extends DeleteError

  sealed trait UpsertError
  final case class ApplicationInstanceNameConflict(name: ResourceName) extends UpsertError
  /**
   * `appInstance` is another instance of the organization and cluster that already uses
   * `serviceAccount`.
   */
  final case class ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(serviceAccount: String, appInstance: ResourceName)
      extends UpsertError
  /**
   * Holds only the references that were not found as TopicKind policies of the organization.
   */
  final case class PolicyReferenceUnknown(policiesRefs: Set[ResourceName]) extends UpsertError

  val live: URLayer[Database, ApplicationInstanceRepository] = ZLayer.fromFunction(ApplicationInstanceRepositoryLive(_))

import ApplicationInstanceRepository.*

/** The cluster slug of an instance comes from the cluster it is stored with (table kafka_clusters). */
final case class ApplicationInstanceRepositoryLive(db: Database) extends ApplicationInstanceRepository:
  /**
   * Ends at the organization filter with no ORDER BY, so callers append AND conditions; the inner
   * join leaves out any instance whose cluster_id matches no kafka_clusters row.
   */
  private val select =
    """SELECT i.*, k.slug FROM application_instances i JOIN kafka_clusters k ON k.id = i.cluster_id
      |WHERE i.organization_id = ?""".stripMargin

  /**
   * Decodes the JSON resources column; text that does not decode throws from `get` inside the
   * query.
   */
  private def resources(rs: ResultSet) = decode[Set[ResourceWithOwnership]](rs.getString("resources")).toTry.get

  /**
   * A null service_account becomes None; the policy references are read with Sql.strings.
   */
  private def row(rs: ResultSet) =
    ApplicationInstance(
      ResourceName(rs.getString("name")),
      ResourceName(rs.getString("application")),
      ClusterSlug.unsafe(rs.getString("slug")),
      strings(rs, "topic_policy_refs").map(ResourceName(_)).toSet,
      resources(rs),
      Option(rs.getString("service_account"))
    )

  def findByName(organizationId: OrganizationId, name: ResourceName): UIO[Option[ApplicationInstance]] =
    db.run(c => Database.query(c, s"$select AND i.name = ?", organizationId, name)(row).headOption)

  def list(organizationId: OrganizationId, forApplication: Option[ResourceName]): UIO[List[ApplicationInstance]] =
    // A None filter compares application with itself and lists every instance of the organization,
    // ordered by name.
    db.run(c => Database.query(c, s"$select AND i.application = coalesce(?, i.application) ORDER BY i.name", organizationId, forApplication)(row))

  def delete(organizationId: OrganizationId, name: ResourceName): IO[DeleteError, Boolean] =
    db.run { c =>
      def exists(sql: String, params: Any*) = Database.query(c, sql, params*)(_ => ()).nonEmpty
      // Refused when the instance owns a permission (app_instance) or is its grantee (granted_to).
      // The group check uses jsonb containment: it matches any group whose permissions array holds
      // an element with this appInstance, whatever its other fields; groups are matched without an
      // organization filter.
      if exists("SELECT 1 FROM application_instance_permissions WHERE organization_id = ? AND ? IN (app_instance, granted_to)", organizationId, name)
      then Left(ApplicationInstanceHasPermission(name))
      else if exists("SELECT 1 FROM application_groups WHERE permissions @> ?::jsonb", Json.arr(Json.obj("appInstance" -> name.asJson)).noSpaces)
      then Left(ApplicationInstanceHasGroup(name))
      else Right(Database.update(c, "DELETE FROM application_instances WHERE organization_id = ? AND name = ?", organizationId, name) > 0)
    }.absolve

  def upsert(organizationId: OrganizationId, r: ApplicationInstanceRequest): IO[UpsertError, UpsertResult] =
    db.run { c =>
      // The stored instance is turned back into a request, with cluster_id read from the row, so
      // upsertResult can compare it with `r` by equality.
      val stored = Database.query(c, s"$select AND i.name = ?", organizationId, r.name)(rs =>
        row(rs).toRequest(ClusterId(rs.getObject("cluster_id", classOf[UUID])))
      ).headOption
      // Lazy, so the query runs only when the name check passes; a request without a service
      // account runs no query and yields an empty list, else one error per other instance of the
      // same cluster holding that account.
      lazy val saUser = r.serviceAccount.toList.flatMap(sa =>
        Database.query(
          c,
          "SELECT name FROM application_instances WHERE organization_id = ? AND cluster_id = ? AND service_account = ? AND name <> ?",
          organizationId, r.clusterId, sa, r.name
        )(rs => ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(sa, ResourceName(rs.getString(1))))
      )
      // Lazy as well, so it runs only after the earlier checks pass; references {a, b} with only a
      // stored as a TopicKind policy give {b}.
      lazy val unknownPolicies = r.topicPolicyRefs -- Database.query(
        c,
        "SELECT name FROM application_policies WHERE organization_id = ? AND kind = 'TopicKind' AND name = ANY(?)",
        organizationId, r.topicPolicyRefs.toArray[String]
      )(rs => ResourceName(rs.getString(1)))
      // The first failing check wins: a stored instance of this name under another application,
      // then the first holder of the service account, then the unknown policies.
      if stored.exists(_.application != r.application) then Left(ApplicationInstanceNameConflict(r.name))
      else if saUser.nonEmpty then Left(saUser.head)
      else if unknownPolicies.nonEmpty then Left(PolicyReferenceUnknown(unknownPolicies))
      else
        // VALUES is positional, so the table's columns must be in this order; on a name conflict
        // the application is not updated, which the check above keeps consistent.
        Right(upsertResult(stored, r)(Database.update(
          c,
          """INSERT INTO application_instances VALUES (?, ?, ?, ?, ?, ?::jsonb, ?) ON CONFLICT (organization_id, name) DO UPDATE
            |SET cluster_id = EXCLUDED.cluster_id, topic_policy_refs = EXCLUDED.topic_policy_refs,
            |resources = EXCLUDED.resources, service_account = EXCLUDED.service_account""".stripMargin,
          organizationId, r.name, r.application, r.clusterId, r.topicPolicyRefs.toArray[String], r.resources.asJson.noSpaces, r.serviceAccount
        )))
    }.absolve

  def findResourceOfClusterNotOwnByApp(organizationId: OrganizationId, clusterId: ClusterId, appInstanceName: ResourceName): UIO[List[(Owner, Resource)]] =
    // The first value of each pair is the row's application column; every instance of the cluster
    // except the named one contributes each of its resources, converted with toResource.
    db.run(c =>
      Database.query(
        c,
        "SELECT application, resources FROM application_instances WHERE organization_id = ? AND cluster_id = ? AND name <> ?",
        organizationId, clusterId, appInstanceName
      )(rs => resources(rs).toList.map(r => rs.getString(1) -> r.toResource)).flatten
    )
