/*
 * Serves Subject resources under a cluster as versioned HTTP endpoints for get, list, delete,
 * upsert and dry-run upsert. Each handler looks up SubjectService and passes it the caller and
 * cluster. Reads turn each Subject into a metadata/spec pair, and writes rebuild a Subject from
 * that pair. Errors become ErrorInfo through errorInfo.
 */
package io.alrelin.selfserve.api

import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, Version}
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.core.domain.catalog.{AlrelinDefinedLabelKey, AlrelinLabel}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.{SchemaCompatibility, SchemaFormat, Subject, SubjectMetadata, SubjectSpec}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.selfserve.SubjectService
import sttp.tapir.*
import zio.ZIO

object Subjects {

  /**
   * Each returned Subject is split into its metadata/spec pair, and an empty list stays empty.
   */
  private def listSubjectLogic(
      caller: ApiCaller
  )(cluster: ClusterSlug): ZIO[SubjectService, ErrorInfo, List[(SubjectMetadata, SubjectSpec)]] =
    ZIO
      .serviceWithZIO[SubjectService](_.list(cluster, caller))
      .map(_.map(_.toMetadataAndSpec))
      .errorInfo

  private def getSubjectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      name: SubjectName
  ): ZIO[SubjectService, ErrorInfo, Option[(SubjectMetadata, SubjectSpec)]] =
    // A missing subject comes back as None rather than as a failure; a found one is split like the
    // list results.
    ZIO
      .serviceWithZIO[SubjectService](_.findByName(name, cluster, caller))
      .map(_.map(_.toMetadataAndSpec))
      .errorInfo

  private def deleteSubjectLogic(
      caller: ApiCaller
  )(cluster: ClusterSlug, name: SubjectName): ZIO[SubjectService, ErrorInfo, Boolean] =
    // The Boolean from the service's delete is passed through unchanged.
    ZIO.serviceWithZIO[SubjectService](_.delete(name, cluster, caller)).errorInfo

  private def upsertSubjectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      metadata: SubjectMetadata,
      spec: SubjectSpec
  ): ZIO[SubjectService, ErrorInfo, UpsertResult] =
    // Metadata and spec are merged back into one Subject before the service sees it, the reverse
    // of toMetadataAndSpec on reads.
    ZIO
      .serviceWithZIO[SubjectService](_.upsert(Subject.fromSpecAndMetadata(metadata, spec), cluster, caller))
      .errorInfo

  private def dryUpsertSubjectLogic(caller: ApiCaller)(
      cluster: ClusterSlug,
      metadata: SubjectMetadata,
      spec: SubjectSpec
  ): ZIO[SubjectService, ErrorInfo, UpsertResult] =
    // Takes the same input as upsert and builds the Subject the same way, but calls dryUpsert
    // instead.
    ZIO
      .serviceWithZIO[SubjectService](_.dryUpsert(Subject.fromSpecAndMetadata(metadata, spec), cluster, caller))
      .errorInfo

  /**
   * Sample metadata, spec and name go into the builder. The parent route cluster/{cluster}/subject
   * supplies the cluster each handler receives. Handlers are listed as get, list, delete, upsert,
   * dry-run.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.Subject)
    .version(Version.V2)
    .metadata(
      SubjectMetadata(
        "my-subject",
        "my-cluster",
        Option(
          Map(
            AlrelinDefinedLabelKey(AlrelinLabel.Application)         -> "application-a",
            AlrelinDefinedLabelKey(AlrelinLabel.ApplicationInstance) -> "staging"
          )
        )
      )
    )
    .spec(
      SubjectSpec(
        SchemaFormat.AVRO,
        Some(SchemaCompatibility.BACKWARD_TRANSITIVE),
        """{"type": "long"}""",
        None,
        None,
        None
      )
    )
    .name("my-subject")
    .parent(
      endpoint.in("cluster" / path[ClusterSlug.Type]("cluster") / "subject"),
      exampleParentName = "my-cluster"
    )
    .serverLogic(
      caller => { case (cluster, name) => getSubjectLogic(caller)(cluster, name) },
      caller => { case (cluster) => listSubjectLogic(caller)(cluster) },
      caller => { case (cluster, name) => deleteSubjectLogic(caller)(cluster, name) },
      caller => { case (cluster, metadata, spec) => upsertSubjectLogic(caller)(cluster, metadata, spec) },
      caller => { case (cluster, metadata, spec) =>
        dryUpsertSubjectLogic(caller)(cluster, metadata, spec)
      }
    )

}
