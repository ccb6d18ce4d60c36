/*
 * Reads, lists, deletes and self-serve upserts an organization's Kafka clusters, turning the
 * repository's encrypted records into plain KafkaCluster values. Every read decrypts the client
 * properties, a Confluent-like registry's BasicAuth secret, and the Kafka Connects and ksqlDBs
 * through EncryptionUtils, and treats any failed decryption as a defect. selfServeUpsert decrypts
 * the stored cluster of the derived slug, compares its CLI form with the request to pick Created,
 * NotChanged or Updated, and writes only when something changed and dryRun is off. Writes
 * re-encrypt the request but keep the stored ids, Kafka Connects and ksqlDBs.
 */
package io.alrelin.admin.service

import cats.syntax.all.*
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.BasicAuth
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{IO, Random, Task, UIO, URLayer, ZIO, ZLayer}

/** The Kafka clusters of the organizations, with their secrets decrypted. */
trait KafkaClusterService:
  def get(clusterId: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]
  def get(clusterSlug: ClusterSlug, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  /** Fails with NotFound when the caller's organization has no cluster with this slug. */
  def delete(slug: ClusterSlug, caller: ApiCaller): IO[KafkaClusterService.Error, Unit]

  def listOrganizationClusters(organizationId: OrganizationId): IO[KafkaClusterService.Error, List[KafkaCluster]]

  /** Creates or updates the cluster in the caller's organization; with `dryRun` only tells what would happen. */
  def selfServeUpsert(caller: ApiCaller, cluster: KafkaClusterForCli, dryRun: Boolean): IO[KafkaClusterService.Error, UpsertResult]

object KafkaClusterService:
  /**
   * Sealed, so the typed failures of this service are the cases declared in this object, each
   * carrying a ConsoleError kind, title and message.
   */
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(kind, title, message)

  /** `cluster` is the id or the slug that was looked up. */
  final case class NotFound(cluster: String)
      extends Error(ConsoleErrorKind.NotFound, "Cluster not found", s"Cluster $cluster not found")

  final case class NotAllowed(msg: String) extends Error(ConsoleErrorKind.Forbidden, "Forbidden", msg)

  val live: URLayer[KafkaClusterRepository & EncryptionClient, KafkaClusterService] = ZLayer.fromFunction(KafkaClusterServiceLive(_, _))

/**
 * Encrypts every client property value and a registry's BasicAuth secret before they are stored (the Kafka Connects
 * and ksqlDBs are encrypted by EncryptionUtils). A stored value that no longer decrypts is a defect.
 */
final case class KafkaClusterServiceLive(repository: KafkaClusterRepository, crypto: EncryptionClient) extends KafkaClusterService:
  import KafkaClusterService.NotFound

  def get(clusterId: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster] =
    // None from the repository means no cluster has this id in this organization; it becomes
    // NotFound holding the id's text, and a found cluster is decrypted.
    repository.findByClusterId(organizationId, clusterId).someOrFail(NotFound(clusterId.toString)).flatMap(decrypt)

  def get(clusterSlug: ClusterSlug, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster] =
    repository.findByClusterSlug(organizationId, clusterSlug).someOrFail(NotFound(clusterSlug)).flatMap(decrypt)

  def delete(slug: ClusterSlug, caller: ApiCaller): IO[KafkaClusterService.Error, Unit] =
    // The repository reports whether a row was deleted; false becomes NotFound. Only the caller's
    // own organization is searched.
    repository.deleteCluster(caller.organizationId, slug).filterOrFail(identity)(NotFound(slug)).unit

  def listOrganizationClusters(organizationId: OrganizationId): IO[KafkaClusterService.Error, List[KafkaCluster]] =
    // The repository returns the clusters ordered by slug; a single cluster that fails to decrypt
    // fails the whole list as a defect.
    repository.listClusters(ListClustersFilter(Some(organizationId), None)).flatMap(ZIO.foreach(_)(decrypt))

  def selfServeUpsert(caller: ApiCaller, cluster: KafkaClusterForCli, dryRun: Boolean): IO[KafkaClusterService.Error, UpsertResult] =
    for
      // The slug is derived from the CLI name, so the same name always targets the same stored
      // cluster within the organization.
      stored <- repository.findByClusterSlug(caller.organizationId, ClusterSlug.fromResourceName(cluster.name))
      // Turns the stored cluster back into its CLI form so it can be compared with the request as
      // a whole value.
      before <- ZIO.foreach(stored)(decrypt(_).flatMap(KafkaClusterForCli.fromKafka))
      // No stored cluster gives Created; a stored one equal to the request gives NotChanged; any
      // difference, even in one property, gives Updated.
      result  = before.fold(UpsertResult.Created)(b => if b == cluster then UpsertResult.NotChanged else UpsertResult.Updated)
      // Dry runs and unchanged clusters skip the write. Encryption failures become defects instead
      // of typed errors.
      _      <- ZIO.unless(dryRun || result == UpsertResult.NotChanged)(
                  encrypt(caller.organizationId, cluster, stored).orDie.flatMap(repository.upsertCluster)
                )
    yield result

  /**
   * All decryptions run as one Either, so the first failure stops the rest, and orDie turns it
   * into a defect; that is why the result is a UIO.
   */
  private def decrypt(c: EncryptedKafkaCluster): UIO[KafkaCluster] =
    ZIO.fromEither {
      for
        // Only values are encrypted; keys are read as they are stored.
        properties <- c.encryptedProperties.toList.traverse((k, v) => crypto.decrypt(v).map(k -> _))
        registry <- c.schemaRegistry.traverse {
                      // Only a Confluent-like registry with BasicAuth holds a secret; every other
                      // registry passes through unchanged with its id.
                      case SchemaRegistryWithId(id, r @ ConfluentLike(_, BasicAuth(user, secret), _, _)) =>
                        crypto.decrypt(secret).map(s => SchemaRegistryWithId(id, r.copy(security = BasicAuth(user, s))))
                      case other => Right(other)
                    }
        connects <- c.kafkaConnects.traverse(EncryptionUtils.decryptKafkaConnect(crypto, _))
        ksqlDBs  <- c.ksqlDBs.traverse(EncryptionUtils.decryptKsqlDB(crypto))
      yield KafkaCluster(c.id, c.organizationId, c.clusterSlug, c.name, c.bootstrapServers, properties.toMap, c.color, c.icon,
        c.labels, registry, connects, ksqlDBs, c.kafkaFlavor, c.auditLogConfig)
    }.orDie

  /** Keeps the stored ids, Kafka Connects and ksqlDBs. */
  private def encrypt(organizationId: OrganizationId, c: KafkaClusterForCli, stored: Option[EncryptedKafkaCluster]): Task[EncryptedKafkaCluster] =
    for
      // Reuses the stored cluster id when there is one, else draws a fresh UUID; failing with Unit
      // only routes an absent id to the orElse.
      id         <- ZIO.getOrFailWith(())(stored.map(_.id)).orElse(Random.nextUUID.map(ClusterId(_)))
      // The registry id is kept the same way, so updating a cluster keeps its registry id, even if
      // the registry itself changes.
      registryId <- ZIO.getOrFailWith(())(stored.flatMap(_.schemaRegistry).map(_.id)).orElse(Random.nextUUID)
      // Each value is encrypted on its own; ZIO.foreach over a Map gives back a Map with the same
      // keys.
      properties <- ZIO.foreach(c.properties)((k, v) => crypto.encrypt(v).map(k -> _))
      registry   <- ZIO.foreach(c.schemaRegistry) {
                      // Mirrors decrypt: only a Confluent-like registry's BasicAuth secret is
                      // encrypted, and other registries are stored as given.
                      case r @ ConfluentLike(_, BasicAuth(user, secret), _, _) =>
                        crypto.encrypt(secret).map(s => r.copy(security = BasicAuth(user, s)))
                      case other => ZIO.succeed(other)
                    }
    yield EncryptedKafkaCluster(id, organizationId, ClusterSlug.fromResourceName(c.name), c.displayName, c.bootstrapServers,
      properties, c.color, c.icon, c.labels, registry.map(SchemaRegistryWithId(registryId, _)),
      stored.fold(Nil)(_.kafkaConnects), stored.fold(Nil)(_.ksqlDBs), c.kafkaFlavor, c.auditLogConfig)
