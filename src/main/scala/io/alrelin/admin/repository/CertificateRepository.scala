/*
 * Reads an organization's stored CA certificates, as PEM text, through the shared Database and
 * offers the reader as a ZIO layer built from it.
 */
package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.common.db.Database
import io.alrelin.core.domain.organization.OrganizationId
import zio.{Task, URLayer, ZLayer}

/** Stores the CA certificates that organizations trust. */
trait CertificateRepository:
  def findByOrganizationId(organizationId: OrganizationId): Task[List[Certificate]]

object CertificateRepository:
  val live: URLayer[Database, CertificateRepository] = ZLayer.fromFunction(CertificateRepositoryLive(_))

final case class CertificateRepositoryLive(db: Database) extends CertificateRepository:
  /**
   * The query runs inside db.transaction and gives a Task. Rows come back ordered by id. The
   * organization id passed in is copied into each Certificate instead of being read from the row,
   * so only the id and pem columns are selected.
   */
  def findByOrganizationId(organizationId: OrganizationId): Task[List[Certificate]] =
    db.transaction(
      Database.query(_, "SELECT id, pem FROM certificates WHERE organization_id = ? ORDER BY id", organizationId)(rs =>
        Certificate(rs.getInt(1), organizationId, rs.getString(2))
      )
    )
