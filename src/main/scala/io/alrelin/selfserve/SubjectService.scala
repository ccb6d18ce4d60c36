/*
 * Manages schema-registry subjects of a Kafka cluster on behalf of an API caller: upsert with an
 * optional dry run, soft delete, lookup by name and listing. Each public call first resolves the
 * cluster from the caller's organization and slug, then gets a Confluent-like registry client for
 * that cluster and merges registry data with labels kept in the schema metadata repository.
 * Upsert, delete and findByName fail without the needed platform permissions, while list drops the
 * subjects the caller cannot read. Upserts and deletes run inside the audit log repository's
 * wrappers. Registry client failures become defects through orDie, while business failures are
 * typed ConsoleError values.
 */
package io.alrelin.selfserve

import cats.data.NonEmptyList
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.domain.models.UpsertResult.{Created, NotChanged, Updated}
import io.alrelin.admin.repository.{AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.catalog.LabelKey.userLabels
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.selfserve.{SchemaReference, Subject}
import io.alrelin.core.service.platform.PlatformPermission.{
  KafkaSubjectsCompatibilityEdit,
  KafkaSubjectsDelete,
  KafkaSubjectsEdit,
  KafkaSubjectsRead
}
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaCheckCompatibilityResult
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{Compatibility, CompatibilityInheritance, SchemaFormat}
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.CompatibilityInheritance.Subject as ConfluentSubject
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import zio.*
import zio.prelude.NonEmptySet

import scala.jdk.CollectionConverters.*

object SubjectService {

  /**
   * Raised when the caller's organization has no cluster with this slug; every public method
   * checks this first.
   */
  final case class ClusterNotFound(name: ClusterSlug)
      extends ConsoleError(ConsoleErrorKind.NotFound, "Cluster  Not Found", s"Cluster $name not found", None)

  /**
   * Raised when the cluster exists but kafkaClientProvider gives no registry client for it.
   */
  final case class SchemaRegistryNotFound(name: ClusterSlug)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "Schema Registry Not Found",
        s"Schema Registry not found for cluster $name",
        None
      )

  /**
   * Forbidden error whose message names the caller by kind and lists the missing permissions in
   * brackets, e.g. "[KafkaSubjectsEdit, KafkaSubjectsCompatibilityEdit]".
   */
  final case class NoRightOnSubject(name: SubjectName, permissions: Set[PlatformPermission], caller: ApiCaller)
      extends ConsoleError(
        ConsoleErrorKind.Forbidden,
        "No Ownership",
        caller match {
          case user: ApiCaller.User =>
            s"User ${user.userEmail} does not have permissions ${permissions.mkString("[", ", ", "]")} to perform on subject $name"
          case token: ApiCaller.Token.ApplicationInstanceToken =>
            s"Application Instance ${token.applicationInstanceName} does not have permissions ${permissions
                .mkString("[", ", ", "]")} to perform on subject $name"
          case _: ApiCaller.Token.AdminToken =>
            s"Admin does not have the permissions ${permissions.mkString("[", ", ", "]")} to perform on subject $name"
        },
        None
      )

  /**
   * BadRequest used for a schema that cannot be parsed, an unsupported parsed type, a registry
   * rejection on create, and a failed compatibility check in dry run.
   */
  final case class NewSchemaIncompatible(name: SubjectName, reason: String)
      extends ConsoleError(
        ConsoleErrorKind.BadRequest,
        "New Schema Incompatible",
        s"New schema for subject $name is incompatible: $reason",
        None
      )

  /**
   * Builds the service from five environment services; the instance holds no state of its own
   * beyond them.
   */
  val live = ZLayer.scoped(for {
    kafkaClientProvider      <- ZIO.service[KafkaClientProvider]
    permissionService        <- ZIO.service[PlatformPermissionService]
    schemaMetadataRepository <- ZIO.service[SchemaMetadataRepository]
    clusterRepository        <- ZIO.service[KafkaClusterRepository]
    auditLogEvents           <- ZIO.service[AuditLogEventRepository]
  } yield new SubjectServiceLive(
    kafkaClientProvider,
    permissionService,
    schemaMetadataRepository,
    clusterRepository,
    auditLogEvents
  ))

}

trait SubjectService {
  /**
   * Writes the schema, labels and subject-level compatibility, and reports Created, Updated or
   * NotChanged.
   */
  def upsert(subject: Subject, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  /**
   * Runs the same checks as upsert and reports the result it would give, without writing schema,
   * labels or compatibility.
   */
  def dryUpsert(subject: Subject, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  /**
   * Gives true only when the subject was found and soft-deleted, false when no such subject is
   * listed.
   */
  def delete(
      name: SubjectName,
      clusterSlug: ClusterSlug,
      caller: ApiCaller
  ): IO[ConsoleError, Boolean]

  /**
   * Gives None when the registry has no latest schema for the name.
   */
  def findByName(name: SubjectName, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Subject]]

  def list(clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[Subject]]
}

/**
 * Stateless implementation; each call looks up the cluster and registry client again rather than
 * caching them.
 */
class SubjectServiceLive(
    kafkaClientProvider: KafkaClientProvider,
    permissionService: PlatformPermissionService,
    schemaMetadataRepository: SchemaMetadataRepository,
    clusterRepository: KafkaClusterRepository,
    auditLogEvents: AuditLogEventRepository
) extends SubjectService {

  /**
   * Converts the registry's schema format to the domain enum used in Subject; covers Avro, Json
   * and Protobuf.
   */
  private def toFormat(format: SchemaFormat) = {
    format match {
      case SchemaFormat.Avro     => io.alrelin.core.domain.selfserve.SchemaFormat.AVRO
      case SchemaFormat.Json     => io.alrelin.core.domain.selfserve.SchemaFormat.JSON
      case SchemaFormat.Protobuf => io.alrelin.core.domain.selfserve.SchemaFormat.PROTOBUF

    }
  }

  /**
   * Inverse of toCompatibility; updateCompatibility relies on the two staying in step to compare a
   * requested level with the registry's.
   */
  private def toDevtoolCompatibility(compatibility: io.alrelin.core.domain.selfserve.SchemaCompatibility) =
    compatibility match {
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.NONE               => Compatibility.None
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.BACKWARD           => Compatibility.Backward
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.BACKWARD_TRANSITIVE =>
        Compatibility.BackwardTransitive
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.FORWARD            => Compatibility.Forward
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.FORWARD_TRANSITIVE => Compatibility.ForwardTransitive
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.FULL               => Compatibility.Full
      case io.alrelin.core.domain.selfserve.SchemaCompatibility.FULL_TRANSITIVE    => Compatibility.FullTransitive
    }

  private def toCompatibility(
      compatibility: Compatibility
  ): io.alrelin.core.domain.selfserve.SchemaCompatibility = {
    compatibility match {
      case Compatibility.None               => io.alrelin.core.domain.selfserve.SchemaCompatibility.NONE
      case Compatibility.Backward           => io.alrelin.core.domain.selfserve.SchemaCompatibility.BACKWARD
      case Compatibility.BackwardTransitive =>
        io.alrelin.core.domain.selfserve.SchemaCompatibility.BACKWARD_TRANSITIVE
      case Compatibility.Forward            => io.alrelin.core.domain.selfserve.SchemaCompatibility.FORWARD
      case Compatibility.ForwardTransitive  => io.alrelin.core.domain.selfserve.SchemaCompatibility.FORWARD_TRANSITIVE
      case Compatibility.Full               => io.alrelin.core.domain.selfserve.SchemaCompatibility.FULL
      case Compatibility.FullTransitive     => io.alrelin.core.domain.selfserve.SchemaCompatibility.FULL_TRANSITIVE

    }
  }

  // Only a compatibility set on the subject itself is reported; an inherited global one gives None
  private def getCompatibility(subject: SubjectName, client: ConfluentSchemaRegistryClient) = {
    // Registry errors become defects here, so a failed lookup aborts the whole call instead of
    // giving a ConsoleError.
    client
      .getCompatibility(subject)
      .orDie
      .map {
        case ConfluentSubject(c) => Some(toCompatibility(c))
        case _                   => None
      }
  }

  /**
   * Both the stored labels and the requested ones go through userLabels, so only user-owned keys
   * are compared and written. The result says whether labels changed.
   */
  private def updateOrCreateLabels(
      subject: Subject,
      dryRun: Boolean,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      caller: ApiCaller
  ): IO[ConsoleError, Boolean] = schemaMetadataRepository
    .getLabelsBySubject(caller.organizationId, clusterSlug, subject.name)
    .map(_.getOrElse(Map.empty))
    .map(userLabels)
    .map(oldLabels => (oldLabels, userLabels(subject.labels)))
    .flatMap { case (oldLabels, labels) =>
      // When writing, the answer comes from upsertLabels; in dry run unless yields None, and the
      // fallback compares the filtered maps, e.g. old team=a and new team=b gives true.
      ZIO
        .unless(dryRun) {
          schemaMetadataRepository.upsertLabels(caller.organizationId, clusterId, clusterSlug, subject.name, labels)
        }
        .map(_.getOrElse(labels != oldLabels))
    }

  /**
   * Combines the subject-level compatibility with the latest schema into a Subject; None when
   * latestSchema gives None.
   */
  private def getSubject(
      subject: SubjectName,
      client: ConfluentSchemaRegistryClient,
      cluster: ClusterSlug,
      labels: Map[LabelKey, String]
  ) = {
    for {
      compatibility <- getCompatibility(subject, client)
      subjects      <- client
        .latestSchema(subject)
        .orDie
        .map(s =>
          s.map { case (metadata, schema: SchemaData.Confluent) =>
            // Id and version are wrapped in Option because they come from Java getters; references
            // are turned into domain SchemaReference values.
            Subject(
              subject,
              cluster,
              labels,
              toFormat(schema.format),
              compatibility,
              schema.schema,
              Option(metadata.getId),
              Option(metadata.getVersion),
              metadata.getReferences.asScala
                .map(reference =>
                  SchemaReference(reference.getName, SubjectName.unsafe(reference.getSubject), reference.getVersion)
                )
                .toList
            )
          }
        )
    } yield subjects
  }

  /**
   * Resolves permissions for all subjects in one call, each resource scoped by the cluster id as
   * text. A subject is kept only if its granted set contains every requested permission:
   * requesting {Edit, CompatibilityEdit} with {Edit, Read} granted drops it.
   */
  private def filterSubjectWithPermission(
      subjects: NonEmptySet[SubjectName],
      clusterId: ClusterId,
      caller: ApiCaller,
      permissions: Set[PlatformPermission],
  ) =
    permissionService
      .resolvePermissions(
        Realm.fromOrganizationId(caller.organizationId),
        caller,
        subjects.map(subject => Resource.Subject(subject, Some(clusterId.toString))).toSet
      )
      .map {
        _.filter { case (_, perms) => permissions.subsetOf(perms) }.keySet
          .map(t => SubjectName.unsafe(t.nameOrPattern))
      }

  // Fails with NoRightOnSubject unless the caller holds all the given permissions on the subject
  private def hasPermissionOnSubject(
      subject: SubjectName,
      clusterId: ClusterId,
      caller: ApiCaller,
      permissions: Set[PlatformPermission],
  ) =
    // Fails when the filtered set is empty. Errors from the permission lookup become defects.
    ZIO.whenZIO(
      filterSubjectWithPermission(NonEmptySet(subject), clusterId, caller, permissions)
        .map(_.isEmpty)
        .orDie
    )(ZIO.fail(SubjectService.NoRightOnSubject(subject, permissions, caller)))

  // Returns whether the subject-level compatibility was (or, in dry run, would be) changed
  private def updateCompatibility(
      subject: SubjectName,
      compatibilityOpt: Option[io.alrelin.core.domain.selfserve.SchemaCompatibility],
      client: ConfluentSchemaRegistryClient,
      dryRun: Boolean
  ): ZIO[Any, Nothing, Boolean] = {
    // Compares the registry's current setting with the requested one. Dry run skips the writes but
    // still returns true where a write would happen.
    client
      .getCompatibility(subject)
      .orDie
      .flatMap(dc =>
        (dc, compatibilityOpt) match {
          // Equal only when the level is set on the subject itself; an inherited global value
          // never matches here.
          case (ConfluentSubject(c), Some(compatibility)) if c == toDevtoolCompatibility(compatibility) =>
            ZIO.succeed(false)
          // Covers a differing subject-level value and any inherited one, so Global(Backward) with
          // BACKWARD requested still writes a subject-level BACKWARD and returns true.
          case (_, Some(value))                                                                         =>
            ZIO
              .when(!dryRun)(client.updateSubjectsCompatibility(NonEmptySet(subject), toDevtoolCompatibility(value)).orDie)
              .as(true)
          // Nothing requested and nothing set on the subject: no write is needed.
          case (CompatibilityInheritance.Global(_), None)                                               => ZIO.succeed(false)
          // A subject-level value exists but none is requested, so it is deleted and the subject
          // falls back to inheritance.
          case (_, None)                                                                                =>
            ZIO.when(!dryRun)(client.deleteCompatibility(subject).orDie).as(true)
        }
      )
  }

  def upsert(subject: Subject, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult] = {
    internalUpsert(subject, clusterSlug, caller, false)
  }

  private def internalUpsert(
      subject: Subject,
      clusterSlug: ClusterSlug,
      caller: ApiCaller,
      dryRun: Boolean
  ): IO[ConsoleError, UpsertResult] =
    // The audit wrapper gets the prior state as a lookup that skips the read check, the requested
    // subject, the dry-run flag and the cluster slug, and then runs the upsert itself.
    auditLogEvents.logUpsert(
      caller,
      subject.name,
      internalFindByName(subject.name, clusterSlug, caller, false),
      Some(subject),
      dryRun,
      Some(clusterSlug)
    ) {
      for {
        clusterId          <- clusterRepository
                                .findByClusterSlug(caller.organizationId, clusterSlug)
                                .someOrFail(SubjectService.ClusterNotFound(clusterSlug))
                                .map(_.id)
        // Both edit permissions are required even when the compatibility stays the same. The check
        // comes before the registry lookup, so an unauthorized caller gets NoRightOnSubject even
        // when the cluster has no registry.
        _                  <- hasPermissionOnSubject(
                                subject.name,
                                clusterId,
                                caller,
                                Set(KafkaSubjectsCompatibilityEdit, KafkaSubjectsEdit)
                              )
        client             <- kafkaClientProvider
                                .confluentLikeSchemaRegistryClient(clusterId, caller.organizationId)
                                .orDie
                                .someOrFail(SubjectService.SchemaRegistryNotFound(clusterSlug))
        // References are turned into Confluent SchemaReference entities so the registry can
        // resolve them while parsing; a None result becomes NewSchemaIncompatible.
        parsedSchema       <- client
                                .parseSchema(
                                  subject.format.toString,
                                  subject.schema,
                                  subject.references
                                    .map(r => new io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference(r.name, r.subject, r.version))
                                    .toList
                                )
                                .orDie
                                .someOrFail(SubjectService.NewSchemaIncompatible(subject.name, "Parsing of the schema failed"))
        // Wraps the parsed Confluent schema in the matching serde type. A Left from make is a
        // defect, and any other parsed type is rejected as unsupported.
        schema             <- parsedSchema match {
                                case schema: io.confluent.kafka.schemaregistry.avro.AvroSchema =>
                                  ZIO.fromEither(io.alrelin.serde.AvroSchema.make(schema)).orDie
                                case schema: io.confluent.kafka.schemaregistry.json.JsonSchema =>
                                  ZIO.fromEither(io.alrelin.serde.JsonSchema.make(schema)).orDie
                                case schema: io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema =>
                                  ZIO.fromEither(io.alrelin.serde.ProtobufSchema.make(schema)).orDie
                                case _                                                         => ZIO.fail(SubjectService.NewSchemaIncompatible(subject.name, "Unsupported schema format"))
                              }
        // Read before any write; None means the subject has no schema yet, which later yields
        // Created.
        version            <- client.latestSchema(subject.name).orDie.map(_.map(_._1.getVersion))
        // In dry run the schema is only checked for compatibility and the current version is kept
        newVersion         <- ZIO
                                .when(!dryRun) {
                                  // A client failure dies, while a Left inside the result becomes
                                  // NewSchemaIncompatible with the registry's message. The value
                                  // is wrapped in Some so that someOrElseZIO below runs only in
                                  // dry run.
                                  client
                                    .createSchema(subject.name, schema)
                                    .orDie
                                    .flatMap(e => ZIO.fromEither(e))
                                    .mapError { err =>
                                      SubjectService.NewSchemaIncompatible(subject.name, err.message)
                                    }
                                    .map(Some(_))
                                }
                                .someOrElseZIO {
                                  // A NotCompatible result fails with its reasons joined by ", ".
                                  // Any other result gives None, so newVersion equals the prior
                                  // version and the dry-run outcome depends only on labels and
                                  // compatibility.
                                  ZIO
                                    .whenCaseZIO(client.checkCompatibility(subject.name, schema).orDie) {
                                      case SchemaCheckCompatibilityResult.NotCompatible(reasons) =>
                                        ZIO.fail(SubjectService.NewSchemaIncompatible(subject.name, reasons.mkString(", ")))
                                    }
                                    .someOrElse(version)
                                }
        // Labels and compatibility are written only after the schema step succeeds; a rejected
        // schema leaves both untouched.
        labelsUpdated      <- updateOrCreateLabels(subject, dryRun, clusterId, clusterSlug, caller)
        compatibilityUpdated <- updateCompatibility(subject.name, subject.compatibility, client, dryRun)
      } yield {
        // With prior Some(3) and new Some(4) the result is Updated; with Some(3) twice and no
        // label or compatibility change it is NotChanged. A missing prior version is always
        // Created, in dry run too.
        version match {
          case None                                                             => Created
          case v if !compatibilityUpdated && !labelsUpdated && v == newVersion => NotChanged
          case _                                                                => Updated
        }
      }
    }

  def dryUpsert(subject: Subject, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult] = {
    internalUpsert(subject, clusterSlug, caller, true)
  }

  /**
   * Needs KafkaSubjectsDelete. The delete runs inside the audit log wrapper.
   */
  def delete(name: SubjectName, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean] =
    auditLogEvents.logDelete[Subject](caller, name, Some(clusterSlug)) {
      for {
        clusterId <- clusterRepository
                       .findByClusterSlug(caller.organizationId, clusterSlug)
                       .someOrFail(SubjectService.ClusterNotFound(clusterSlug))
                       .map(_.id)
        _         <- hasPermissionOnSubject(name, clusterId, caller, Set(KafkaSubjectsDelete))
        client    <- kafkaClientProvider
                       .confluentLikeSchemaRegistryClient(clusterId, caller.organizationId)
                       .orDie
                       .someOrFail(SubjectService.SchemaRegistryNotFound(clusterSlug))
        // An exact name match in the list from getSubjects(false) is required. Without one, no
        // delete call is made and the result is false.
        subject   <- client.getSubjects(false).map(_.find(_ == name)).orDie
        // The registry's answer to softDeleteSubjects is discarded and replaced with true; its
        // errors become defects.
        deleted   <- ZIO
                       .foreach(subject)(subjectName => client.softDeleteSubjects(NonEmptySet.single(subjectName)).as(true))
                       .orDie
                       .someOrElse(false)
      } yield deleted
    }

  /**
   * Shared by findByName, which checks the read permission, and by internalUpsert's audit lookup,
   * which does not. Labels are read before the registry client is fetched, so a missing registry
   * fails after the label lookup.
   */
  private def internalFindByName(
      name: SubjectName,
      clusterSlug: ClusterSlug,
      caller: ApiCaller,
      checkPermission: Boolean
  ) =
    for {
      clusterId <- clusterRepository
                     .findByClusterSlug(caller.organizationId, clusterSlug)
                     .someOrFail(SubjectService.ClusterNotFound(clusterSlug))
                     .map(_.id)
      // findByName enforces read permission here. The audit lookup in internalUpsert passes false to skip
      // it.
      _         <- ZIO.when(checkPermission)(hasPermissionOnSubject(name, clusterId, caller, Set(KafkaSubjectsRead)))
      labels    <- schemaMetadataRepository
                     .getLabelsBySubject(caller.organizationId, clusterSlug, name)
                     .map(_.getOrElse(Map.empty))
      client    <- kafkaClientProvider
                     .confluentLikeSchemaRegistryClient(clusterId, caller.organizationId)
                     .orDie
                     .someOrFail(SubjectService.SchemaRegistryNotFound(clusterSlug))
      subject   <- getSubject(name, client, clusterSlug, labels)
    } yield subject

  def findByName(name: SubjectName, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Subject]] =
    internalFindByName(name, clusterSlug, caller, true)

  /**
   * Never fails for missing rights; subjects the caller cannot read are left out. With no
   * subjects, labels, permissions and result are all empty, and no label or permission call is
   * made.
   */
  def list(clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[Subject]] =
    for {
      clusterId              <- clusterRepository
                                  .findByClusterSlug(caller.organizationId, clusterSlug)
                                  .someOrFail(SubjectService.ClusterNotFound(clusterSlug))
                                  .map(_.id)
      client                 <- kafkaClientProvider
                                  .confluentLikeSchemaRegistryClient(clusterId, caller.organizationId)
                                  .orDie
                                  .someOrFail(SubjectService.SchemaRegistryNotFound(clusterSlug))
      subjects               <- client.getSubjects(false).orDie
      // The label and permission lookups need a non-empty collection, so an empty listing gives
      // None here.
      subjectsSet             = NonEmptySet.fromIterableOption(subjects)
      // Fetches labels for every listed subject in one batch, including subjects later dropped by
      // the permission filter.
      labels                 <- ZIO
                                  .foreach(subjectsSet)(subjectNames =>
                                    schemaMetadataRepository.getLabels(
                                      caller.organizationId,
                                      clusterSlug,
                                      NonEmptyList(subjectNames.head, subjectNames.tail.toList)
                                    )
                                  )
                                  .someOrElse(Map.empty)
      // One permission resolution covers all subjects; only those with KafkaSubjectsRead remain.
      subjectsWithPermission <- ZIO
                                  .foreach(subjectsSet)(s =>
                                    filterSubjectWithPermission(s, clusterId, caller, Set(KafkaSubjectsRead)).orDie
                                  )
                                  .someOrElse(Set.empty)
      // Runs one compatibility and latest-schema lookup per permitted subject, one after another.
      // Subjects without a latest schema give None and are removed by flatten.
      found                  <- ZIO.foreach(subjectsWithPermission.toList)(subject =>
                                  getSubject(subject, client, clusterSlug, labels.get(subject).getOrElse(Map.empty))
                                )
    } yield found.flatten

}
