/*
 * Builds Kafka admin, Confluent-style schema registry and Kafka Connect clients for one cluster of
 * an organization. Each method first loads the cluster through the cluster service, then loads the
 * organization's certificates. It turns both into connection parameters and asks the client
 * factory for a layer, then pulls the client out of that layer. The registry and Connect lookups
 * give None when the cluster has no matching entry.
 */
package io.alrelin.selfserve

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.{
  KafkaConnectWithId,
  SchemaRegistry,
  SchemaRegistryWithId,
}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem.fromCert
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.core.adapters.{
  ConfluentSchemaRegistryClient,
  KafkaAdminClient,
  KafkaClientFactory,
  KafkaConnectClient,
}
import zio.{Task, ZIO, ZLayer}

trait KafkaClientProvider {
  def getKafkaClient(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaAdminClient]
  def getKafkaClient(clusterSlug: ClusterSlug, organizationId: OrganizationId): Task[KafkaAdminClient]
  def confluentLikeSchemaRegistryClient(clusterId: ClusterId, organizationId: OrganizationId): Task[Option[ConfluentSchemaRegistryClient]]
  def kafkaConnectClient(clusterId: ClusterId, connectId: KafkaConnectId, organizationId: OrganizationId): Task[Option[KafkaConnectClient]]

}

object KafkaClientProvider {
  /**
   * Wires the live provider from the cluster service, certificate repository and client factory;
   * building it cannot fail.
   */
  val live: ZLayer[KafkaClusterService with CertificateRepository with KafkaClientFactory, Nothing, KafkaClientProvider] =
    ZLayer.fromFunction(new KafkaClientProviderLive(_, _, _))
}

class KafkaClientProviderLive(
    clusters: KafkaClusterService,
    certificateRepository: CertificateRepository,
    kafkaClientFactory: KafkaClientFactory,
) extends KafkaClientProvider {

  override def confluentLikeSchemaRegistryClient(
      clusterId: ClusterId,
      organizationId: OrganizationId,
  ): Task[Option[ConfluentSchemaRegistryClient]] = {
    for {
      cluster      <- clusters.get(clusterId, organizationId)
      certificates <- certificateRepository.findByOrganizationId(organizationId)
      paramsOpt =
        // Only a registry whose props are ConfluentLike yields parameters; another registry kind,
        // or none at all, leaves paramsOpt empty, so no client is built and None is returned.
        cluster.schemaRegistry.collect { case SchemaRegistryWithId(_, props: SchemaRegistry.ConfluentLike) =>
          ConfluentSchemaRegistryConnectionParams(props, certificates.map(fromCert))
        }
      // ZIO.foreach over an Option runs the effect only for Some, turning the optional parameters
      // into a Task of an optional client.
      maybeClient <- ZIO.foreach(paramsOpt) { params =>
        val layer = kafkaClientFactory.makeCachedConfluentSchemaRegistryClient(params)
        // provideLayer builds the factory's layer for this single effect, and ZIO.service then
        // extracts the client from it.
        ZIO.service[ConfluentSchemaRegistryClient].provideLayer(layer)
      }
    } yield maybeClient
  }

  override def getKafkaClient(clusterId: ClusterId, organizationId: OrganizationId): Task[KafkaAdminClient] =
    for {
      cluster      <- this.clusters.get(clusterId, organizationId)
      certificates <- this.certificateRepository.findByOrganizationId(organizationId)
      kafkaAdminClient <- {
        // The admin path passes the raw certificates to toBrokerConnectionParams, while the
        // registry and Connect paths first convert each one with fromCert.
        val layer = kafkaClientFactory.makeCachedAdminClient(cluster.toBrokerConnectionParams(certificates))
        ZIO.service[KafkaAdminClient].provideLayer(layer)
      }
    } yield kafkaAdminClient

  /**
   * Same steps as the ClusterId overload, but the cluster is found by its slug.
   */
  override def getKafkaClient(clusterSlug: ClusterSlug, organizationId: OrganizationId): Task[KafkaAdminClient] =
    for {
      cluster      <- this.clusters.get(clusterSlug, organizationId)
      certificates <- this.certificateRepository.findByOrganizationId(organizationId)
      kafkaAdminClient <- {
        val layer = kafkaClientFactory.makeCachedAdminClient(cluster.toBrokerConnectionParams(certificates))
        ZIO.service[KafkaAdminClient].provideLayer(layer)
      }
    } yield kafkaAdminClient

  override def kafkaConnectClient(
      clusterId: ClusterId,
      connectId: KafkaConnectId,
      organizationId: OrganizationId,
  ): Task[Option[KafkaConnectClient]] =
    for {
      cluster      <- clusters.get(clusterId, organizationId)
      certificates <- certificateRepository.findByOrganizationId(organizationId)
      // find takes the first Connect entry whose id equals connectId; if none matches, the result
      // is None and no client is created.
      connect = cluster.kafkaConnects.find(_.id == connectId)
      maybeKafkaConnect <- ZIO.foreach(connect) { (connect: KafkaConnectWithId) =>
        val layer = kafkaClientFactory.makeKafkaConnectClient(connect.toConnectionParams(certificates.map(fromCert)))
        ZIO.service[KafkaConnectClient].provideLayer(layer)
      }
    } yield maybeKafkaConnect
}
