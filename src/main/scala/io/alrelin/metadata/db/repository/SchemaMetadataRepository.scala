/*
 * Keeps schema registry subject labels in subject_labels, using a LabelStore scoped by
 * organization and cluster slug. The live layer wraps a Database. Each method forwards to the
 * store with the subject as the row name and wraps the returned names back into SubjectName.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import zio.{UIO, URLayer, ZLayer}

/** Stores the labels of schema registry subjects. */
trait SchemaMetadataRepository:
  /**
   * None when the subject has no row. Rows here are found by cluster slug, whereas topic labels
   * are keyed by cluster id.
   */
  def getLabelsBySubject(organizationId: OrganizationId, clusterSlug: ClusterSlug, subject: SubjectName): UIO[Option[Map[LabelKey, String]]]

  /** Replaces the subject's labels; true when they changed. */
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      subject: SubjectName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]

  /** Subjects without labels are absent from the result. */
  def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      subjects: NonEmptyList[SubjectName]
  ): UIO[Map[SubjectName, Map[LabelKey, String]]]

object SchemaMetadataRepository:
  val live: URLayer[Database, SchemaMetadataRepository] = ZLayer.fromFunction(SchemaMetadataRepositoryLive(_))

/** Labels stored per organization, cluster slug and subject. */
final case class SchemaMetadataRepositoryLive(db: Database) extends SchemaMetadataRepository:
  /**
   * Rows are found by organization and cluster slug; the cluster id is not part of the key.
   */
  private val store = LabelStore(db, "subject_labels", "organization_id", "cluster_slug")

  def getLabelsBySubject(organizationId: OrganizationId, clusterSlug: ClusterSlug, subject: SubjectName): UIO[Option[Map[LabelKey, String]]] =
    store.getOne(Seq(organizationId, clusterSlug), subject)

  def upsertLabels(organizationId: OrganizationId, clusterId: ClusterId, clusterSlug: ClusterSlug, subject: SubjectName, labels: Map[LabelKey, String]): UIO[Boolean] =
    // cluster_id is set on insert and replaced on conflict, so a row keeps the id of its last
    // changing upsert; unchanged labels write nothing.
    store.upsert(Seq(organizationId, clusterSlug), Seq("cluster_id" -> clusterId), subject, labels)

  def getLabels(organizationId: OrganizationId, clusterSlug: ClusterSlug, subjects: NonEmptyList[SubjectName]): UIO[Map[SubjectName, Map[LabelKey, String]]] =
    store.get(Seq(organizationId, clusterSlug), subjects.toList, SubjectName.unsafe)
