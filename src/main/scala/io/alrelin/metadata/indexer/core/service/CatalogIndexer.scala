/*
 * Rebuilds the catalog_topics rows of each Kafka cluster from live data. The admin client gives
 * topic names, descriptions, configs and sizes; the registry gives the value schema format; the
 * topic label repository gives stored labels; the ownership solver gives the owning application.
 * index gathers everything for one cluster before calling replaceClusterTopics, so a failing step
 * writes nothing. indexAll runs index over the listed clusters one after another and logs every
 * failure.
 */
package io.alrelin.metadata.indexer.core.service

import cats.data.NonEmptyList
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.core.domain.catalog.AlrelinLabel
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import io.alrelin.devtools.api.common.types.cluster.PartitionsCount
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.{TopicConfigEntry, TopicConfigs}
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.metadata.db.models.{CatalogTopics, Topics}
import io.alrelin.metadata.db.repository.{MetadataRepository, TopicMetadataRepository}
import io.alrelin.selfserve.KafkaClientProvider
import zio.{Duration, Task, UIO, URLayer, ZIO, ZLayer}
import zio.prelude.NonEmptySet

/** Fills the catalog with the topics of the clusters. */
trait CatalogIndexer:
  /** Indexes every cluster; a cluster that fails is logged and keeps its previous entries, as does any failure here. */
  def indexAll: UIO[Unit]

  /**
   * Replaces the cluster's catalog entries with its topics as they are now: partitions, replication factor, dynamic
   * configs, size, retention.ms, the format of the `<topic>-value` subject in the cluster's registry, and the topic's
   * labels with its owning application and instance from the ownership solver.
   */
  def index(cluster: EncryptedKafkaCluster): Task[Unit]

object CatalogIndexer:
  /** CATALOG_INDEX_INTERVAL: seconds between two runs of the indexer (default 60). */
  def interval: Duration = Duration.fromSeconds(sys.env.get("CATALOG_INDEX_INTERVAL").fold(60L)(_.toLong))

  val live: URLayer[
    KafkaClusterRepository & KafkaClientProvider & TopicMetadataRepository & SelfServeIndexerService & MetadataRepository,
    CatalogIndexer
  ] = ZLayer.fromFunction(CatalogIndexerLive(_, _, _, _, _))

final case class CatalogIndexerLive(
    clusters: KafkaClusterRepository,
    clients: KafkaClientProvider,
    topicLabels: TopicMetadataRepository,
    owners: SelfServeIndexerService,
    catalog: MetadataRepository
) extends CatalogIndexer:
  def indexAll: UIO[Unit] =
    // Clusters are indexed in sequence. A failing cluster is logged with its slug and the loop
    // moves on to the next one.
    clusters.listClusters(KafkaClusterRepository.ListClustersFilter(None, None)).flatMap(ZIO.foreachDiscard(_)(c =>
      index(c).catchAllCause(ZIO.logErrorCause(s"Indexing the topics of cluster ${c.clusterSlug} failed", _))
    )).catchAllCause(ZIO.logErrorCause("Indexing the catalog failed", _))

  def index(cluster: EncryptedKafkaCluster): Task[Unit] =
    val (id, org, slug) = (cluster.id, cluster.organizationId, cluster.clusterSlug)
    for
      admin    <- clients.getKafkaClient(id, org)
      names    <- admin.listTopics()
      // Both lookups need a non-empty collection, so a cluster without topics skips them. Topics
      // absent from the describe result get no row.
      topics   <- ZIO.foreach(NonEmptySet.fromIterableOption(names))(admin.describeTopics).someOrElse(Map.empty)
      labels   <- ZIO.foreach(NonEmptyList.fromList(names))(topicLabels.getLabels(org, id, _)).someOrElse(Map.empty)
      sizes    <- admin.topicSizes()
      registry <- clients.confluentLikeSchemaRegistryClient(id, org)
      solver   <- owners.getOwnershipSolver
      rows     <- ZIO.foreach(topics.toList) { (name, topic) =>
                    for
                      configs <- admin.describeTopicConfig(name).someOrElse(TopicConfigs.empty)
                      // Without a registry, or without a <topic>-value subject, schema is None.
                      schema  <- ZIO.foreach(registry)(_.latestSchema(SubjectName.unsafe(s"$name-value"))).map(_.flatten)
                    yield
                      val owner = solver.resolveOwnership(slug, name).toList
                        .flatMap((app, instance) => List(AlrelinLabel.Application.label -> app, AlrelinLabel.ApplicationInstance.label -> instance))
                      // Keeps only entries that have a value and whose fourth field is true.
                      val dynamic = configs.collect { case TopicConfigEntry(k, Some(v), _, true, _, _, _, _) => k -> v }.toMap
                      // retention.ms is read whatever that flag is. When absent it becomes -1, and
                      // a non-numeric value fails the whole cluster.
                      val retention = configs.collect { case TopicConfigEntry(k, Some(v), _, _, _, _, _, _) if k == "retention.ms" => v.toLong }
                      // Owner labels come last in ++, so they replace stored labels with the same
                      // key. A topic with no size entry gets 0.
                      CatalogTopics(name, slug, labels.getOrElse(name, Map.empty) ++ owner, Some(PartitionsCount.unsafe(topic.numberOfPartitions)),
                        topic.replicationFactor, Some(Topics.TopicConfigs(dynamic))) -> MetadataRepository.Stats(
                        sizes.getOrElse(name, 0L), retention.headOption.getOrElse(-1L),
                        schema.collect { case (_, SchemaData.Confluent(format, _)) => format.toString.toUpperCase })
                  }
      _        <- catalog.replaceClusterTopics(org, slug, rows)
    yield ()
