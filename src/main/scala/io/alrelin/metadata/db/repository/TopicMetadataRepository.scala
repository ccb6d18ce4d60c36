package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.UIO

/** Stores the labels of topics. */
trait TopicMetadataRepository:
  /** Topics without labels are absent from the result. */
  def getLabels(organizationId: OrganizationId, clusterId: ClusterId, names: NonEmptyList[TopicName]): UIO[Map[TopicName, Map[LabelKey, String]]]

  def getLabelsByTopic(organizationId: OrganizationId, clusterId: ClusterId, name: TopicName): UIO[Option[Map[LabelKey, String]]]

  /** Replaces the topic's labels; true when they changed. */
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      name: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]
