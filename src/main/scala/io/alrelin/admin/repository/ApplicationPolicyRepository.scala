/*
 * Stores the policies of each organization, keyed by organization, kind and name, with their
 * constraints as a JSON array of [path, constraint] pairs. `find` serves both `findByName` and
 * `upsert`, which compares the stored policy with the new one before writing. `delete` is refused
 * while an application instance lists the policy's name in topic_policy_refs, and `list` can
 * narrow to the policies one instance refers to.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.Sql.*
import io.alrelin.common.db.Database
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind}
import io.alrelin.core.domain.selfserve.policy.ApplicationPolicy.PolicyConstraintDto
import io.alrelin.core.domain.values.ResourceName
import io.circe.parser.decode
import io.circe.syntax.*
import zio.{IO, UIO, URLayer, ZLayer}

import java.sql.{Connection, ResultSet}

/** Stores the policies that application instances apply to their resources. */
trait ApplicationPolicyRepository:
  def findByName(organizationId: OrganizationId, kind: ApplicationPolicyKind, name: ResourceName): UIO[Option[ApplicationPolicy]]

  def upsert(organizationId: OrganizationId, policy: ApplicationPolicy): UIO[UpsertResult]

  /** A policy still referenced by an application instance cannot be deleted. */
  def delete(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): IO[ApplicationPolicyRepository.ApplicationInstanceReferencePolicy, Boolean]

  /** All policies, or only those the given application instance refers to. */
  def list(organizationId: OrganizationId, applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]]

object ApplicationPolicyRepository:
  /** `name` is the application instance that refers to the policy. */
  final case class ApplicationInstanceReferencePolicy(name: ResourceName)

  val live: URLayer[Database, ApplicationPolicyRepository] = ZLayer.fromFunction(ApplicationPolicyRepositoryLive(_))

import ApplicationPolicyRepository.*

/** The constraints are stored in their order, as a JSON array of [path, constraint] pairs. */
final case class ApplicationPolicyRepositoryLive(db: Database) extends ApplicationPolicyRepository:
  /**
   * The kind is parsed with valueOf; the constraints decode as (path, dto) pairs, and text that
   * does not decode throws from `get`.
   */
  private def row(rs: ResultSet) =
    ApplicationPolicy(
      ResourceName(rs.getString("name")),
      ApplicationPolicyKind.valueOf(rs.getString("kind")),
      decode[List[(String, PolicyConstraintDto)]](rs.getString("constraints")).toTry.get.map(PolicyConstraintDto.toModel)
    )

  /**
   * Matches at most the rows with this organization, kind and name.
   */
  private def find(c: Connection, organizationId: OrganizationId, kind: ApplicationPolicyKind, name: ResourceName) =
    Database.query(c, "SELECT * FROM application_policies WHERE organization_id = ? AND kind = ? AND name = ?", organizationId, kind.toString, name)(row)

  def findByName(organizationId: OrganizationId, kind: ApplicationPolicyKind, name: ResourceName): UIO[Option[ApplicationPolicy]] =
    db.run(find(_, organizationId, kind, name).headOption)

  def upsert(organizationId: OrganizationId, policy: ApplicationPolicy): UIO[UpsertResult] =
    // The stored and new policies are compared by equality, so the same constraints in another
    // order count as a change and give Updated; on conflict only the constraints are rewritten.
    db.run(c =>
      upsertResult(find(c, organizationId, policy.kind, policy.name).headOption, policy)(Database.update(
        c,
        """INSERT INTO application_policies VALUES (?, ?, ?, ?::jsonb)
          |ON CONFLICT (organization_id, kind, name) DO UPDATE SET constraints = EXCLUDED.constraints""".stripMargin,
        organizationId, policy.kind.toString, policy.name, policy.constraints.map(p => p.path -> PolicyConstraintDto.fromModel(p)).asJson.noSpaces
      ))
    )

  def delete(organizationId: OrganizationId, kind: ApplicationPolicyKind, name: ResourceName): IO[ApplicationInstanceReferencePolicy, Boolean] =
    db.run { c =>
      // The reference check matches the name without its kind; the first referring instance is
      // reported. toLeft takes its argument by name, so the delete runs only when no instance
      // refers to the policy.
      Database.query(c, "SELECT name FROM application_instances WHERE organization_id = ? AND ? = ANY(topic_policy_refs)", organizationId, name)(rs =>
        ApplicationInstanceReferencePolicy(ResourceName(rs.getString(1)))
      ).headOption.toLeft(
        Database.update(c, "DELETE FROM application_policies WHERE organization_id = ? AND kind = ? AND name = ?", organizationId, kind.toString, name) > 0
      )
    }.absolve

  def list(organizationId: OrganizationId, applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]] =
    // The instance name is bound twice: as NULL the first test lists every policy of the
    // organization, otherwise only policies named in that instance's topic_policy_refs, of any
    // kind; an unknown instance gives an empty list.
    db.run(c =>
      Database.query(
        c,
        """SELECT p.* FROM application_policies p WHERE p.organization_id = ? AND (?::text IS NULL OR p.name IN
          |(SELECT unnest(topic_policy_refs) FROM application_instances WHERE organization_id = p.organization_id AND name = ?))
          |ORDER BY p.name""".stripMargin,
        organizationId, applicationInstanceName, applicationInstanceName
      )(row)
    )
