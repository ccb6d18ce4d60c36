package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import zio.UIO

/** Stores the labels of schema registry subjects. */
trait SchemaMetadataRepository:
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
