/*
 * Serves Kafka cluster resources through the v2 API with get, list, delete, upsert and dry-run
 * upsert handlers. Each handler pulls KafkaClusterForCliService from the ZIO environment and
 * passes it the caller. Clusters leaving the service are split into a metadata/spec pair with
 * toMetadataAndSpec, and incoming pairs are joined with fromMetadataAndSpec. The endpoints value
 * binds the handlers to the resource kind, version, example metadata and spec, and required
 * permission, and serverLogic takes them in the order get, list, delete, upsert, dry upsert.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.auto.*
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, Version}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.UserDefinedLabelKey
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.BasicAuth
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, Color, Icon}
import io.alrelin.core.domain.selfserve.kafkacluster.{KafkaClusterForCli, KafkaClusterMetadata, KafkaClusterSpec}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.PlatformTaasUser
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.selfserve.KafkaClusterForCliService
import zio.ZIO

/**
 * Each handler takes the caller in its own parameter list, so serverLogic gets a function from
 * caller to request handler and every service call runs on that caller's behalf.
 */
object KafkaClusters {
  /**
   * Returns None when no cluster has this name; a found cluster is split into metadata and spec.
   */
  private def getKafkaClusterLogic(apiCaller: ApiCaller)(
      name: ResourceName
  ): ZIO[KafkaClusterForCliService, ErrorInfo, Option[(KafkaClusterMetadata, KafkaClusterSpec)]] =
    // mapC converts inside the Option, so an absent cluster passes through as None rather than
    // failing. errorInfo then recasts the service failure as ErrorInfo, as the signature requires.
    ZIO
      .serviceWithZIO[KafkaClusterForCliService](_.findByName(apiCaller, name))
      .mapC(_.toMetadataAndSpec)
      .errorInfo

  /**
   * Listing needs no name, so this handler takes only the caller and has a single parameter list,
   * unlike the others.
   */
  private def listKafkaClusterLogic(
      apiCaller: ApiCaller
  ): ZIO[KafkaClusterForCliService, ErrorInfo, List[(KafkaClusterMetadata, KafkaClusterSpec)]] = {
    // Here mapC runs inside serviceWithZIO and converts each listed cluster to a metadata/spec
    // pair. An empty list stays empty.
    ZIO
      .serviceWithZIO[KafkaClusterForCliService](_.list(apiCaller).mapC(_.toMetadataAndSpec))
      .errorInfo
  }

  /**
   * The name arrives in the second parameter list, so the endpoint supplies it after the caller is
   * bound.
   */
  private def deleteKafkaClusterLogic(
      apiCaller: ApiCaller
  )(name: ResourceName): ZIO[KafkaClusterForCliService, ErrorInfo, Boolean] = {
    // The service's Boolean is returned unchanged, and only the failure is mapped to ErrorInfo.
    ZIO
      .serviceWithZIO[KafkaClusterForCliService](_.delete(apiCaller, name))
      .errorInfo
  }

  /**
   * Metadata and spec come in separately from the request and are merged into one
   * KafkaClusterForCli before the service sees them.
   */
  private def upsertKafkaClusterLogic(
      apiCaller: ApiCaller
  )(metadata: KafkaClusterMetadata, spec: KafkaClusterSpec): ZIO[KafkaClusterForCliService, ErrorInfo, UpsertResult]  = {
    // The service's UpsertResult is returned as is.
    ZIO
      .serviceWithZIO[KafkaClusterForCliService](_.upsert(apiCaller, KafkaClusterForCli.fromMetadataAndSpec(metadata, spec)))
      .errorInfo
  }

  /**
   * Builds the cluster exactly as the real upsert does but calls dryUpsert instead.
   */
  private def dryUpsertKafkaClusterLogic(
      apiCaller: ApiCaller
  )(metadata: KafkaClusterMetadata, spec: KafkaClusterSpec): ZIO[KafkaClusterForCliService, ErrorInfo, UpsertResult] = {
    // Failures map to ErrorInfo the same way as in the real upsert, and the UpsertResult comes
    // straight from dryUpsert.
    ZIO
      .serviceWithZIO[KafkaClusterForCliService](_.dryUpsert(apiCaller, KafkaClusterForCli.fromMetadataAndSpec(metadata, spec)))
      .errorInfo
  }

  /**
   * Every endpoint of this kind requires PlatformTaasUser.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.KafkaCluster)
    .version(Version.V2)
    .metadata(
      KafkaClusterMetadata(
        name = ResourceName.unsafe("my-kafka-cluster"),
        labels = Some(Map(UserDefinedLabelKey("env") -> "prod"))))
    .spec(
      KafkaClusterSpec(
        ClusterName("yo"),
        bootstrapServers = BootstrapServers("localhost:9092"),
        properties = Some(
          Map(
            "sasl.jaas.config" ->
              """org.apache.kafka.common.security.plain.PlainLoginModule required username="admin" password="admin-secret";""")),
        color = Some(Color("#FF0000")),
        icon = Some(Icon("icon")),
        schemaRegistry = Some(ConfluentLike(
          "https://my-schema-registry:8081",
          BasicAuth(
            username = "admin",
            secret = "admin-secret",
          ),
          None,
          ignoreUntrustedCertificate = false,
          )
        ),
        kafkaFlavor = None,
        auditLogConfig = None))
    .requirePermissions(Set(PlatformTaasUser))
    .serverLogic(getKafkaClusterLogic, listKafkaClusterLogic, deleteKafkaClusterLogic, upsertKafkaClusterLogic,
      dryUpsertKafkaClusterLogic)

}
