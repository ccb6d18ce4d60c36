package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.service.EncryptionUtils
import io.alrelin.common.db.Database
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.RefinedCodecs.given
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.crypto.EncryptionClient
import io.circe.{Codec, Decoder, Encoder}
import io.circe.parser.decode
import io.circe.syntax.*
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

import java.sql.Connection

/** Stores the Kafka clusters with their Kafka Connects and ksqlDBs, their secrets encrypted. */
trait KafkaClusterRepository:
  def findByClusterSlug(organizationId: OrganizationId, slug: ClusterSlug): UIO[Option[EncryptedKafkaCluster]]

  def findByClusterId(organizationId: OrganizationId, id: ClusterId): UIO[Option[EncryptedKafkaCluster]]

  def listClusters(filter: KafkaClusterRepository.ListClustersFilter): UIO[List[EncryptedKafkaCluster]]

  /** Creates the cluster or replaces the stored one of the same id, with its Kafka Connects and ksqlDBs. */
  def upsertCluster(cluster: EncryptedKafkaCluster): UIO[Unit]

  /** Deletes the cluster with its Kafka Connects and ksqlDBs; false when there was none. */
  def deleteCluster(organizationId: OrganizationId, slug: ClusterSlug): UIO[Boolean]

  def deleteKafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug): UIO[Boolean]

  def kafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug): UIO[Option[EncryptedKafkaConnect]]

  def listKafkaConnectByClusterSlug(clusterSlug: ClusterSlug): UIO[List[EncryptedKafkaConnect]]

  def upsertKafkaConnect(clusterSlug: ClusterSlug, kafkaConnect: EncryptedKafkaConnect): IO[KafkaClusterRepository.ClusterNotFound, UpsertResult]

  def deleteKsqlDBsBySlug(slug: ClusterSlug, name: KsqlDB.KsqlDBSlug): UIO[Boolean]

  def upsertKsqlDBs(slug: ClusterSlug, ksqlDB: EncryptedKsqlDB): IO[KafkaClusterRepository.ClusterNotFound, UpsertResult]

object KafkaClusterRepository:
  /** Clusters of the given organization and with the given slug; None matches any. */
  final case class ListClustersFilter(organizationId: Option[OrganizationId], clusterSlug: Option[ClusterSlug])

  /** No cluster has this slug, so nothing can be attached to it. */
  final case class ClusterNotFound(clusterSlug: ClusterSlug)

  /** The repository decrypts stored and new secrets only to tell an update from no change. */
  val live: URLayer[Database & EncryptionClient, KafkaClusterRepository] = ZLayer.fromFunction(KafkaClusterRepositoryLive(_, _))

/**
 * Each cluster is one row of kafka_clusters whose `data` holds the whole EncryptedKafkaCluster as JSON, Kafka Connects
 * and ksqlDBs included. The methods that only name a cluster slug act on the cluster of that slug in any organization.
 */
final case class KafkaClusterRepositoryLive(db: Database, crypto: EncryptionClient) extends KafkaClusterRepository:
  import KafkaClusterRepositoryLive.given

  private def select(c: Connection, where: String, params: Any*): List[EncryptedKafkaCluster] =
    Database.query(c, s"SELECT data FROM kafka_clusters WHERE $where", params*)(rs =>
      decode[EncryptedKafkaCluster](rs.getString(1)).fold(throw _, identity)
    )

  private def find(where: String, params: Any*) = db.run(select(_, where, params*))

  def findByClusterSlug(organizationId: OrganizationId, slug: ClusterSlug) =
    find("organization_id = ? AND slug = ?", organizationId, slug).map(_.headOption)

  def findByClusterId(organizationId: OrganizationId, id: ClusterId) =
    find("organization_id = ? AND id = ?", organizationId, id).map(_.headOption)

  def listClusters(filter: KafkaClusterRepository.ListClustersFilter) =
    val conditions = filter.organizationId.map("organization_id = ?" -> _).toList ++ filter.clusterSlug.map("slug = ?" -> _)
    find(("TRUE" :: conditions.map(_._1)).mkString("", " AND ", " ORDER BY slug"), conditions.map(_._2)*)

  def upsertCluster(cluster: EncryptedKafkaCluster) =
    db.run(c =>
      Database.update(
        c,
        """INSERT INTO kafka_clusters (id, organization_id, slug, data) VALUES (?, ?, ?, ?::jsonb)
          |ON CONFLICT (id) DO UPDATE SET slug = EXCLUDED.slug, data = EXCLUDED.data""".stripMargin,
        cluster.id,
        cluster.organizationId,
        cluster.clusterSlug,
        cluster.asJson.noSpaces
      )
    ).unit

  def deleteCluster(organizationId: OrganizationId, slug: ClusterSlug) =
    db.run(Database.update(_, "DELETE FROM kafka_clusters WHERE organization_id = ? AND slug = ?", organizationId, slug) > 0)

  /** Runs `f` on the cluster of this slug, locked, and stores the cluster it gives back; None when there is none. */
  private def modify[A](slug: ClusterSlug)(f: EncryptedKafkaCluster => (A, EncryptedKafkaCluster)): UIO[Option[A]] =
    db.run { c =>
      select(c, "slug = ? LIMIT 1 FOR UPDATE", slug).headOption.map { cluster =>
        val (a, updated) = f(cluster)
        if updated != cluster then Database.update(c, "UPDATE kafka_clusters SET data = ?::jsonb WHERE id = ?", updated.asJson.noSpaces, cluster.id)
        a
      }
    }

  /** Adds or replaces the item of the same slug, keeping the stored id; items are compared decrypted. */
  private def upsertItem[X](items: List[X], item: X)(slug: X => Any, keepId: (X, X) => X, plain: X => Either[Throwable, Any]) =
    items.find(slug(_) == slug(item)) match
      case None                                                     => (UpsertResult.Created, items :+ item)
      case Some(old) if plain(old).toOption == plain(item).toOption => (UpsertResult.NotChanged, items)
      case Some(old) => (UpsertResult.Updated, items.map(x => if slug(x) == slug(item) then keepId(item, old) else x))

  def deleteKafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug) =
    modify(clusterSlug)(c => (c.kafkaConnects.exists(_.slug == slug), c.copy(kafkaConnects = c.kafkaConnects.filterNot(_.slug == slug))))
      .map(_.getOrElse(false))

  def kafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug) =
    listKafkaConnectByClusterSlug(clusterSlug).map(_.find(_.slug == slug))

  def listKafkaConnectByClusterSlug(clusterSlug: ClusterSlug) =
    find("slug = ? LIMIT 1", clusterSlug).map(_.flatMap(_.kafkaConnects))

  def upsertKafkaConnect(clusterSlug: ClusterSlug, kafkaConnect: EncryptedKafkaConnect) =
    modify(clusterSlug) { c =>
      val (result, connects) = upsertItem(c.kafkaConnects, kafkaConnect)(
        _.slug,
        (n, o) => n.copy(id = o.id),
        EncryptionUtils.decryptKafkaConnect(crypto, _).map(_.withoutId)
      )
      (result, c.copy(kafkaConnects = connects))
    }.someOrFail(KafkaClusterRepository.ClusterNotFound(clusterSlug))

  def deleteKsqlDBsBySlug(slug: ClusterSlug, name: KsqlDB.KsqlDBSlug) =
    modify(slug)(c => (c.ksqlDBs.exists(_.slug == name), c.copy(ksqlDBs = c.ksqlDBs.filterNot(_.slug == name)))).map(_.getOrElse(false))

  def upsertKsqlDBs(slug: ClusterSlug, ksqlDB: EncryptedKsqlDB) =
    modify(slug) { c =>
      val (result, ksqlDBs) =
        upsertItem(c.ksqlDBs, ksqlDB)(_.slug, (n, o) => n.copy(id = o.id), EncryptionUtils.decryptKsqlDB(crypto)(_).map(_.withoutId))
      (result, c.copy(ksqlDBs = ksqlDBs))
    }.someOrFail(KafkaClusterRepository.ClusterNotFound(slug))

object KafkaClusterRepositoryLive:
  private given Encoder[ClusterId]                    = ClusterId.derive
  private given Decoder[ClusterId]                    = ClusterId.derive
  private given Encoder[OrganizationId]               = OrganizationId.derive
  private given Decoder[OrganizationId]               = OrganizationId.derive
  private given Encoder[KafkaConnectId]               = KafkaConnectId.derive
  private given Decoder[KafkaConnectId]               = KafkaConnectId.derive
  private given Codec.AsObject[KafkaConnectSecurity]  = Codec.AsObject.derived
  private given Codec.AsObject[SchemaRegistryWithId]  = Codec.AsObject.derived
  private given Codec.AsObject[EncryptedKafkaConnect] = Codec.AsObject.derived
  private given Codec.AsObject[EncryptedKsqlDB]       = Codec.AsObject.derived
  given Codec.AsObject[EncryptedKafkaCluster]         = Codec.AsObject.derived
