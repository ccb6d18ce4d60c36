/*
 * Serves Kafka Connect cluster resources over the v2 API under a cluster path by wiring get, list,
 * delete, upsert and dry-run upsert handlers into an endpoint builder. Each handler takes the API
 * caller first, then the path and body values, and hands the work to KafkaConnectForCliService
 * taken from the ZIO environment. Results are reshaped between the service's single object and the
 * API's metadata/spec pair, and every service failure is converted to ErrorInfo. Both upsert
 * handlers first reject a body whose metadata names a different cluster than the path.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder._
import io.alrelin.admin.api.common.ErrorInfoEncoder._
import io.alrelin.admin.api.common._
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.{AlrelinDefinedLabelKey, AlrelinLabel, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.kafkaConnect.KafkaConnectSpec.KafkaConnectSecurityForCli.BasicAuth
import io.alrelin.core.domain.selfserve.kafkaConnect.{KafkaConnectForCli, KafkaConnectMetadata, KafkaConnectSpec}
import io.alrelin.selfserve.KafkaConnectForCliService
import sttp.tapir._
import zio.ZIO

object KafkaConnects {

  private def listKafkaConnectLogic(caller: ApiCaller)(
      cluster: ClusterSlug
  ): ZIO[KafkaConnectForCliService, ErrorInfo, List[(KafkaConnectMetadata, KafkaConnectSpec)]] = {
    (for {
      // Each listed connect is split into a (metadata, spec) pair, and .errorInfo turns the
      // service's failure type into ErrorInfo.
      connects <- ZIO.serviceWithZIO[KafkaConnectForCliService](_.list(caller, cluster))
    } yield connects
      .map(_.toMetadataAndSpec)).errorInfo
  }

  private def getKafkaConnectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      name: KafkaConnectSlug
  ): ZIO[KafkaConnectForCliService, ErrorInfo, Option[(KafkaConnectMetadata, KafkaConnectSpec)]] = {
    (for {
      // The Option is kept, so a missing connect stays None and only a found value is split into
      // metadata and spec.
      connect <- ZIO.serviceWithZIO[KafkaConnectForCliService](_.findByName(caller, cluster, name))
    } yield connect
      .map(_.toMetadataAndSpec)).errorInfo
  }

  private def deleteKafkaConnectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      name: KafkaConnectSlug
  ): ZIO[KafkaConnectForCliService, ErrorInfo, Boolean] = {
    // The service's Boolean result is passed through unchanged; only the error type is converted.
    ZIO.serviceWithZIO[KafkaConnectForCliService](_.delete(caller, cluster, name)).errorInfo
  }

  private def upsertKafkaConnectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      metadata: KafkaConnectMetadata,
      spec: KafkaConnectSpec
  ): ZIO[KafkaConnectForCliService, ErrorInfo, UpsertResult] = {
    // With *>, a failed cluster check ends the effect before the service is called, and the
    // metadata and spec are merged back into one KafkaConnectForCli for the service.
    failIfClusterFromPathAndMetadataDoesNotMatch(cluster, metadata) *>
      ZIO
        .serviceWithZIO[KafkaConnectForCliService](_.upsert(caller, KafkaConnectForCli.fromMetadataAndSpec(metadata, spec)))
        .errorInfo
  }

  private def dryUpsertKafkaConnectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      metadata: KafkaConnectMetadata,
      spec: KafkaConnectSpec
  ): ZIO[KafkaConnectForCliService, ErrorInfo, UpsertResult] = {
    // Same guard and merge as the plain upsert, but the service's dryUpsert is called instead.
    failIfClusterFromPathAndMetadataDoesNotMatch(cluster, metadata) *>
      ZIO
        .serviceWithZIO[KafkaConnectForCliService](_.dryUpsert(caller, KafkaConnectForCli.fromMetadataAndSpec(metadata, spec)))
        .errorInfo
  }

  private def failIfClusterFromPathAndMetadataDoesNotMatch(cluster: ClusterSlug, metadata: KafkaConnectMetadata) = {
    // The effect succeeds with no value when the clusters match; with path cluster "my-cluster"
    // and metadata cluster "my-cloud" it fails with BadRequest.
    ZIO.fail(ErrorInfo.BadRequest("Cluster in metadata and cluster in path do not match")).when(cluster != metadata.cluster)
  }

  /**
   * NonEmptyString.unsafeFrom throws on an empty literal, so these values must stay non-empty or
   * object initialisation fails.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.KafkaConnectCluster)
    .version(Version.V2)
    .metadata(KafkaConnectMetadata(
      name = KafkaConnectSlug(NonEmptyString.unsafeFrom("connect-1")),
      cluster = ClusterSlug("my-cloud"),
      labels = Option(
        Map(
          AlrelinDefinedLabelKey(AlrelinLabel.Description) -> "This is a great kafka connect",
          UserDefinedLabelKey("user-labels") -> "I am a user label"
        )
      )
    ))
    .spec(KafkaConnectSpec(
      KafkaConnectName(NonEmptyString.unsafeFrom("My kafka connect")),
      KafkaConnectUrl.unsafeFrom("http://localhost:8083"),
      Some(Map("a" -> "b", "c" -> "d")),
      Some(true),
      Some(BasicAuth(NonEmptyString.unsafeFrom("user"), "password"))
    ))
    .name(KafkaConnectSlug(NonEmptyString.unsafeFrom("my-kafka-connect")))
    .parent(
      endpoint
        .in(
          "cluster" /
            path[ClusterSlug]("cluster") /
            "kafka-connect"
        ),
      ClusterSlug("my-cluster")
    )
    .serverLogic(
      caller =>
        (cluster, name) => {
          // The handlers are passed by position in the order get, list, delete, upsert, dry-run
          // upsert; the order must match the builder's parameters.
          getKafkaConnectLogic(caller)(cluster, name)
        },
      caller =>
        cluster => {
          listKafkaConnectLogic(caller)(cluster)
        },
      caller =>
        (cluster, name) => {
          deleteKafkaConnectLogic(caller)(cluster, name)
        },
      caller =>
        (cluster, metadata, spec) => {
          upsertKafkaConnectLogic(caller)(cluster, metadata, spec)
        },
      caller =>
        (cluster, metadata, spec) => {
          dryUpsertKafkaConnectLogic(caller)(cluster, metadata, spec)
        }
    )
}
