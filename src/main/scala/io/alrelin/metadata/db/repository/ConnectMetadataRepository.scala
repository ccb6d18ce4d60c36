package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import zio.UIO

/** Stores the labels of Kafka Connect connectors. */
trait ConnectMetadataRepository:
  def getLabelsByConnector(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      name: ConnectorName
  ): UIO[Option[Map[LabelKey, String]]]

  /** Connectors without labels are absent from the result. */
  def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      names: NonEmptyList[ConnectorName]
  ): UIO[Map[ConnectorName, Map[LabelKey, String]]]

  /** Replaces the connector's labels; true when they changed. */
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      name: ConnectorName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]
