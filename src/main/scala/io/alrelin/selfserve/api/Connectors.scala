/*
 * Defines the v2 HTTP endpoints for connectors nested under a cluster and a connect cluster, and
 * wires each operation to ConnectorService. The builder is given sample metadata, spec, name and
 * parent slugs, then the path cluster/{cluster}/connect/{connectCluster}/connector. Each handler
 * takes the ApiCaller first and then the request values. It gets ConnectorService from the ZIO
 * environment, calls one service method, optionally reshapes the result, and turns failures into
 * ErrorInfo through errorInfo.
 */
package io.alrelin.selfserve.api

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, Version}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.{*, given}
import io.alrelin.admin.api.common.ErrorInfoEncoder.{*, given}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.{Connector, ConnectorMetadata, ConnectorSpec}
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.selfserve.ConnectorService
import sttp.tapir.{endpoint, path, stringToPath}
import zio.ZIO

import io.alrelin.core.domain.cluster.KafkaConnectValues
import io.alrelin.core.domain.clusters.values
import io.alrelin.admin.domain.models.UpsertResult

/**
 * Only endpoints is public; every handler below is private and reached only through serverLogic.
 */
object Connectors {

  /**
   * Parent path is cluster/{cluster}/connect/{connectCluster}/connector, so the two slugs reach
   * each handler as one nested pair.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.Connector)
    .version(Version.V2)
    .metadata(
      ConnectorMetadata(
        name = ConnectorName.unsafe("my-connector"),
        cluster = values.ClusterSlug("my-cluster"),
        connectCluster = KafkaConnectValues.KafkaConnectSlug(NonEmptyString.unsafeFrom("my-connect")),
        timestamp = None
      )
    )
    .spec(
      ConnectorSpec(
        config = Map.empty
      )
    )
    .name(ConnectorName.unsafe("my-connector"))
    .parent(
      endpoint.in("cluster" / path[values.ClusterSlug]("cluster") / "connect" / path[KafkaConnectValues.KafkaConnectSlug](
        "connectCluster"
      ) / "connector"),
      values.ClusterSlug("my-cluster") -> KafkaConnectValues.KafkaConnectSlug(NonEmptyString.unsafeFrom("my-connect"))
    )
    .serverLogic(
      caller => { case ((cluster, connect), name) =>
        // The parent slugs come first as a pair and the connector name follows, hence the
        // ((cluster, connect), name) pattern.
        getConnectorLogic(caller)(cluster, connect, name)
      },
      caller =>
        (cluster, connect) => listConnectorLogic(caller)(cluster, connect),
      caller => { case ((cluster, connect), name) =>
        // Delete receives the same nested slug pair and name as get.
        deleteConnectorLogic(caller)(cluster, connect, name)
      },
      caller => { case ((cluster, connect), metadata, spec) =>
        // Upsert, dry upsert and create receive the body's metadata and spec after the slug pair,
        // not a name from the path.
        upsertConnectorLogic(caller)(cluster, connect, metadata, spec)
      },
      caller => { case ((cluster, connect), metadata, spec) =>
        // Dry upsert has the same shape as upsert and differs only in which service method it
        // calls.
        dryUpsertConnectorLogic(caller)(cluster, connect, metadata, spec)
      },
      Some(
        caller => { case ((cluster, connect), metadata, spec) =>
          // Create is the only handler passed wrapped in Some; serverLogic takes the handlers by
          // position, so their order matters.
          createConnectorLogic(caller)(cluster, connect, metadata, spec)
        }
      )
    )

  /**
   * Each connector in the returned List is converted to its metadata and spec pair; service errors
   * become ErrorInfo.
   */
  private def listConnectorLogic(caller: ApiCaller)(cluster: values.ClusterSlug,
                                                    connect: KafkaConnectValues.KafkaConnectSlug
  ): ZIO[ConnectorService, ErrorInfo, List[(ConnectorMetadata, ConnectorSpec)]] =
    // The service is looked up when the effect runs, so ConnectorService must be in the
    // environment, as the return type requires.
    ZIO
      .serviceWithZIO[ConnectorService](_.list(cluster, connect, caller))
      .mapC(_.toMetadataAndSpec)
      .errorInfo

  /**
   * Unlike list, this returns an Option, and the conversion is applied only to a present
   * connector.
   */
  private def getConnectorLogic(caller: ApiCaller)(cluster: values.ClusterSlug,
                                                   connect: KafkaConnectValues.KafkaConnectSlug,
                                                   name: ConnectorName
  ): ZIO[ConnectorService, ErrorInfo, Option[(ConnectorMetadata, ConnectorSpec)]] =
    // An empty Option from findByName stays empty, so a missing connector is not an error here.
    ZIO.serviceWithZIO[ConnectorService](_.findByName(name, cluster, connect, caller)).mapC(_.toMetadataAndSpec).errorInfo

  /**
   * Returns the service's Boolean as is, with no conversion step.
   */
  private def deleteConnectorLogic(
      caller: ApiCaller
  )(cluster: values.ClusterSlug, connect: KafkaConnectValues.KafkaConnectSlug, name: ConnectorName): ZIO[ConnectorService, ErrorInfo, Boolean] =
    // Only the error channel is mapped here; the success value passes through unchanged.
    ZIO.serviceWithZIO[ConnectorService](_.delete(name, cluster, connect, caller)).errorInfo

  /**
   * The path slugs are passed alongside the body metadata rather than replacing it.
   */
  private def upsertConnectorLogic(
      caller: ApiCaller
  )(cluster: values.ClusterSlug, connect: KafkaConnectValues.KafkaConnectSlug, metadata: ConnectorMetadata, spec: ConnectorSpec): ZIO[ConnectorService, ErrorInfo, UpsertResult] =
    // The Connector is assembled from spec and metadata before the call, and the service's
    // UpsertResult is returned unchanged.
    ZIO
      .serviceWithZIO[ConnectorService](_.upsert(Connector.fromSpecAndMetadata(spec, metadata), cluster, connect, caller))
      .errorInfo

  /**
   * Builds the Connector the same way as upsert, so both calls get identical input.
   */
  private def dryUpsertConnectorLogic(
      caller: ApiCaller
  )(cluster: values.ClusterSlug, connect: KafkaConnectValues.KafkaConnectSlug, metadata: ConnectorMetadata, spec: ConnectorSpec): ZIO[ConnectorService, ErrorInfo, UpsertResult] =
    // Calls dryUpsert instead of upsert on the same Connector and slugs, returning its
    // UpsertResult.
    ZIO
      .serviceWithZIO[ConnectorService](_.dryUpsert(Connector.fromSpecAndMetadata(spec, metadata), cluster, connect, caller))
      .errorInfo

  /**
   * Returns Unit, so a successful create yields no value beyond completion.
   */
  private def createConnectorLogic(
      caller: ApiCaller
  )(cluster: values.ClusterSlug, connect: KafkaConnectValues.KafkaConnectSlug, metadata: ConnectorMetadata, spec: ConnectorSpec): ZIO[ConnectorService, ErrorInfo, Unit] =
    // Like the other writes, only service errors are converted to ErrorInfo.
    ZIO
      .serviceWithZIO[ConnectorService](_.create(Connector.fromSpecAndMetadata(spec, metadata), cluster, connect, caller))
      .errorInfo
}
