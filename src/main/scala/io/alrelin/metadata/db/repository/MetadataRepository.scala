package io.alrelin.metadata.db.repository

import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.metadata.db.models.{CatalogTopics, Topics}
import io.circe.parser.decode
import io.circe.syntax.*
import zio.{UIO, URLayer, ZLayer}
import zio.prelude.NonEmptySet

import java.sql.ResultSet

/** Reads the indexed topic metadata that the catalog shows. */
trait MetadataRepository:
  /**
   * Topics matching every given filter: a full-text search, the clusters, the name, and for each
   * label (attribute) one of the listed values. None leaves a filter out.
   */
  def getCatalogTopics(
      organizationId: OrganizationId,
      fulltext: Option[String],
      clusters: Option[NonEmptySet[ClusterSlug]],
      name: Option[ResourceName],
      attributes: Option[Map[String, NonEmptySet[String]]]
  ): UIO[List[CatalogTopics]]

  /** None when no stats were indexed for the topic. */
  def getCatalogStats(organizationId: OrganizationId, topicName: TopicName, clusterId: ClusterSlug): UIO[Option[MetadataRepository.Stats]]

  /** Each label name with all the values it takes. */
  def getAllLabels(organizationId: OrganizationId): UIO[Map[String, Set[String]]]

  /** Replaces the cluster's indexed topics with these ones. */
  def replaceClusterTopics(organizationId: OrganizationId, cluster: ClusterSlug, topics: List[(CatalogTopics, MetadataRepository.Stats)]): UIO[Unit]

object MetadataRepository:
  /** Indexed stats of a topic: its size in bytes, its retention in milliseconds and the format of its schema, if any. */
  final case class Stats(topicSize: Long, retentionTime: Long, schemaFormat: Option[String])

  val live: URLayer[Database, MetadataRepository] = ZLayer.fromFunction(MetadataRepositoryLive(_))

/**
 * A row of catalog_topics per topic. The full text matches, ignoring case, a part of the topic name or of a label key
 * or value (so the owning application's name); the name filter matches a part of the name.
 */
final case class MetadataRepositoryLive(db: Database) extends MetadataRepository:
  private val contains = "strpos(lower(%s), lower(?)) > 0"

  private def topic(rs: ResultSet) = CatalogTopics(
    TopicName.unsafe(rs.getString("name")),
    ClusterSlug.unsafe(rs.getString("cluster_slug")),
    decode[Map[LabelKey, String]](rs.getString("labels")).toTry.get,
    Some(PartitionsCount.unsafe(rs.getInt("partitions"))),
    ReplicationFactor.unsafe(rs.getInt("replication_factor")),
    Some(Topics.TopicConfigs(decode[Map[TopicConfigKey, TopicConfigValue]](rs.getString("configs")).toTry.get))
  )

  def getCatalogTopics(
      organizationId: OrganizationId,
      fulltext: Option[String],
      clusters: Option[NonEmptySet[ClusterSlug]],
      name: Option[ResourceName],
      attributes: Option[Map[String, NonEmptySet[String]]]
  ): UIO[List[CatalogTopics]] =
    val text    = List("name", "l.key", "l.value").map(contains.format(_))
    val filters: List[(String, Seq[Any])] = List("organization_id = ?" -> Seq(organizationId)) ++
      fulltext.map(q => s"(${text.head} OR EXISTS (SELECT FROM jsonb_each_text(labels) l WHERE ${text.tail.mkString(" OR ")}))" -> Seq(q, q, q)) ++
      clusters.map(cs => "cluster_slug = ANY(?)" -> Seq(cs.toList.map(c => c: String).toArray)) ++
      name.map(n => "strpos(name, ?) > 0" -> Seq(n)) ++
      attributes.toList.flatten.map((k, vs) => "labels ->> ? = ANY(?)" -> Seq(k, vs.toList.toArray))
    val sql = filters.map(_._1).mkString("SELECT * FROM catalog_topics WHERE ", " AND ", " ORDER BY name, cluster_slug")
    db.run(Database.query(_, sql, filters.flatMap(_._2)*)(topic))

  def getCatalogStats(organizationId: OrganizationId, topicName: TopicName, clusterId: ClusterSlug): UIO[Option[MetadataRepository.Stats]] =
    db.run(
      Database.query(_, "SELECT topic_size, retention_time, schema_format FROM catalog_topics WHERE organization_id = ? AND cluster_slug = ? AND name = ?",
        organizationId, clusterId, topicName)(rs => MetadataRepository.Stats(rs.getLong(1), rs.getLong(2), Option(rs.getString(3)))).headOption
    )

  def getAllLabels(organizationId: OrganizationId): UIO[Map[String, Set[String]]] =
    db.run(
      Database.query(_, "SELECT DISTINCT l.key, l.value FROM catalog_topics, jsonb_each_text(labels) l WHERE organization_id = ?", organizationId)(rs =>
        rs.getString(1) -> rs.getString(2))
    ).map(_.groupMap(_._1)(_._2).map((k, vs) => k -> vs.toSet))

  /** The table is locked against other writers, so two runs indexing the same cluster take turns. */
  def replaceClusterTopics(organizationId: OrganizationId, cluster: ClusterSlug, topics: List[(CatalogTopics, MetadataRepository.Stats)]): UIO[Unit] =
    db.run { c =>
      Database.update(c, "LOCK TABLE catalog_topics IN SHARE ROW EXCLUSIVE MODE")
      Database.update(c, "DELETE FROM catalog_topics WHERE organization_id = ? AND cluster_slug = ?", organizationId, cluster)
      topics.foreach((t, s) =>
        Database.update(c, "INSERT INTO catalog_topics VALUES (?, ?, ?, ?::jsonb, ?, ?, ?::jsonb, ?, ?, ?)", organizationId, cluster, t.topic,
          t.labels.asJson.noSpaces, t.partitions.getOrElse(PartitionsCount.unsafe(1)), t.replicationFactor,
          t.configs.map(Topics.TopicConfigs.unwrap).getOrElse(Map.empty).asJson.noSpaces, s.topicSize, s.retentionTime, s.schemaFormat)
      )
    }
