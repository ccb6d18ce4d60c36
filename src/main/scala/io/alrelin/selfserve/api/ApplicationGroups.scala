/*
 * Exposes application groups as a versioned API resource: each group is a metadata part
 * (application and name) plus a spec part, and both are converted to and from the domain
 * ApplicationGroup. Reads call ApplicationGroupService and map each result through toDto. Writes
 * rebuild the model with fromDto and call upsert, with the dry-run handler differing only in its
 * flag. Every service failure is turned into ErrorInfo by errorInfo. Permission entries are a
 * typed enum whose JSON codec and tapir schema both use a "resourceType" discriminator, and a
 * custom Ordering keeps them in SortedSets.
 */
package io.alrelin.selfserve.api

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.admin.api.common.{ApiV2Endpoints, ErrorInfo, ResourceKind, Version}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.selfserve.ApplicationGroup
import io.alrelin.core.domain.selfserve.ApplicationGroup.{ApplicationResourcePermission, ResourceType}
import io.alrelin.core.domain.selfserve.PatternType
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.v3.repository.{
  PublicConsumerGroupRoleId,
  PublicKafkaConnectRoleId,
  PublicRoleId,
  PublicSubjectRoleId,
  PublicTopicRoleId
}
import io.alrelin.selfserve.ApplicationGroupService
import _root_.io.alrelin.audit.v3.ToMetadataAndSpec
import sttp.tapir.generic.{Configuration => TapirConfiguration}
import zio.ZIO

import scala.collection.immutable.SortedSet
import sttp.tapir.Schema
object ApplicationGroups:

  /**
   * The only ZIO environment the handlers below need; serverLogic is typed with it, so each
   * handler reaches the service through ZIO.serviceWithZIO rather than taking it as a parameter.
   */
  private type ServiceEnv = ApplicationGroupService

  /**
   * The builder fixes the resource kind and version, takes a metadata/spec pair of the same types
   * the handlers return, and then receives the five handlers defined below, each of which takes
   * the ApiCaller first.
   */
  val endpoints = ApiV2Endpoints
    .kind(ResourceKind.ApplicationGroup)
    .version(Version.V1)
    .metadata(
      ApplicationGroupMetadata(
        application = ResourceName.unsafe("clickstream-app"),
        name = ResourceName.unsafe("clickstream-support")
      )
    )
    .spec(
      ApplicationGroupSpec(
        displayName = "Support Clickstream",
        description = Some("""
            |Members of the Support Group are allowed:
            |Read access on all the resources
            |Can restart owned connectors
            |Can reset offsets
            """.trim.stripMargin),
        permissions = SortedSet(
          ApplicationResourcePermissionDto.TOPIC(
            ResourceName("clickstream-app-dev"),
            PatternType.LITERAL,
            "*",
            permissions = SortedSet(PublicTopicRoleId.unsafe(RoleId("topicViewConfig")), PublicTopicRoleId.unsafe(RoleId("topicConsume")))
          )
        ),
        members = SortedSet(Email("user1@company.org"), Email("user2@company.org")),
        externalGroups = Some(SortedSet("support")),
        membersFromExternalGroups = None
      )
    )
    .serverLogic[ServiceEnv](
      getKindLogic = getKindLogic,
      listKindLogic = listKindLogic,
      deleteKindLogic = deleteKindLogic,
      applyKindLogic = applyKindLogic,
      dryApplyKindLogic = dryApplyKindLogic
    )

  /**
   * Audit entries are rendered through toDto, so they take the same metadata/spec shape as the API
   * responses.
   */
  given ToMetadataAndSpec[ApplicationGroup] = ToMetadataAndSpec.instance(toDto)

  /**
   * Empty external-group sets become None rather than Some(empty), and the description is always
   * wrapped in Some. For example, a group with no external groups and description "" yields
   * externalGroups = None and description = Some("").
   */
  private def toDto(group: ApplicationGroup): (ApplicationGroupMetadata, ApplicationGroupSpec) = {
    val metadata = ApplicationGroupMetadata(
      application = group.appName,
      name = group.name
    )
    val spec = ApplicationGroupSpec(
      displayName = group.displayName,
      description = Some(group.description),
      permissions = group.permissions.map(ApplicationResourcePermissionDto.fromModel),
      members = group.members,
      externalGroups = Option.when(group.externalGroups.nonEmpty)(group.externalGroups),
      membersFromExternalGroups = Option.when(group.membersFromExternalGroups.nonEmpty)(group.membersFromExternalGroups)
    )
    metadata -> spec
  }

  /**
   * Inverse of toDto with defaults for absent optionals: a None description becomes "", and a None
   * group set becomes an empty set. A request that omits description is therefore read back later
   * as Some(""), not None.
   */
  private def fromDto(metadata: ApplicationGroupMetadata, spec: ApplicationGroupSpec): ApplicationGroup =
    ApplicationGroup(
      name = metadata.name,
      appName = metadata.application,
      displayName = spec.displayName,
      description = spec.description.getOrElse(""),
      permissions = spec.permissions.map(_.toModel),
      externalGroups = spec.externalGroups.getOrElse(SortedSet.empty[String]),
      members = spec.members,
      membersFromExternalGroups = spec.membersFromExternalGroups.getOrElse(SortedSet.empty[Email])
    )

  /**
   * A group that is not found stays None, because toDto is applied inside the Option; errorInfo
   * converts only service failures.
   */
  def getKindLogic: ApiCaller => ResourceName => ZIO[ServiceEnv, ErrorInfo, Option[(ApplicationGroupMetadata, ApplicationGroupSpec)]] =
    caller => name => ZIO.serviceWithZIO[ApplicationGroupService](_.findByName(caller, name)).errorInfo.map(_.map(toDto))

  /**
   * Here errorInfo comes after the map, unlike getKindLogic; the order makes no difference because
   * toDto cannot fail.
   */
  def listKindLogic: ApiCaller => ZIO[ServiceEnv, ErrorInfo, List[(ApplicationGroupMetadata, ApplicationGroupSpec)]] =
    caller => ZIO.serviceWithZIO[ApplicationGroupService](_.list(caller, None)).map(_.map(toDto)).errorInfo

  /**
   * The Boolean from the service is returned unchanged; this code gives it no further meaning.
   */
  def deleteKindLogic: ApiCaller => ResourceName => ZIO[ServiceEnv, ErrorInfo, Boolean] =
    caller => name => ZIO.serviceWithZIO[ApplicationGroupService](_.delete(caller, name)).errorInfo

  def applyKindLogic: ApiCaller => (ApplicationGroupMetadata, ApplicationGroupSpec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
    // Both apply paths build the model the same way and differ only in the dryRun flag.
    caller => (metadata, spec) => ZIO.serviceWithZIO[ApplicationGroupService](_.upsert(caller, fromDto(metadata, spec), dryRun = false)).errorInfo

  /**
   * Identical to applyKindLogic except for dryRun = true; whether anything is persisted is decided
   * inside ApplicationGroupService.upsert.
   */
  def dryApplyKindLogic: ApiCaller => (ApplicationGroupMetadata, ApplicationGroupSpec) => ZIO[ServiceEnv, ErrorInfo, UpsertResult] =
    caller => (metadata, spec) => ZIO.serviceWithZIO[ApplicationGroupService](_.upsert(caller, fromDto(metadata, spec), dryRun = true)).errorInfo

  /**
   * The type parameter ties each case to its own role-id type, so a TOPIC entry can only hold
   * PublicTopicRoleId values. Only CONNECTOR has the extra connectCluster field.
   */
  enum ApplicationResourcePermissionDto[R <: PublicRoleId] {
    def appInstance: ResourceName
    def patternType: PatternType
    def name: String
    def permissions: SortedSet[R]

    case TOPIC(appInstance: ResourceName, patternType: PatternType, name: String, permissions: SortedSet[PublicTopicRoleId])
        extends ApplicationResourcePermissionDto[PublicTopicRoleId]

    case CONSUMER_GROUP(appInstance: ResourceName, patternType: PatternType, name: String, permissions: SortedSet[PublicConsumerGroupRoleId])
        extends ApplicationResourcePermissionDto[PublicConsumerGroupRoleId]

    case SUBJECT(appInstance: ResourceName, patternType: PatternType, name: String, permissions: SortedSet[PublicSubjectRoleId])
        extends ApplicationResourcePermissionDto[PublicSubjectRoleId]
    case CONNECTOR(
        appInstance: ResourceName,
        patternType: PatternType,
        connectCluster: KafkaConnectSlug,
        name: String,
        permissions: SortedSet[PublicKafkaConnectRoleId]
    ) extends ApplicationResourcePermissionDto[PublicKafkaConnectRoleId]

    /**
     * Maps each case one-to-one to the domain ResourceType; toModel and the companion's Ordering
     * both depend on this mapping.
     */
    def resourceType =
      this match
        case _: TOPIC           => ResourceType.TOPIC
        case _: CONSUMER_GROUP  => ResourceType.CONSUMER_GROUP
        case _: SUBJECT         => ResourceType.SUBJECT
        case _: CONNECTOR       => ResourceType.CONNECTOR

    /**
     * Some only for CONNECTOR. The Ordering turns None into "", so a connector's cluster only
     * breaks ties between otherwise equal keys.
     */
    def connectClusterOpt =
        this match
            case c: CONNECTOR => Some(c.connectCluster)
            case _            => None


    /**
     * The connect cluster is only set for CONNECTOR; the other resource types map to None.
     */
    def toModel: ApplicationResourcePermission =
      ApplicationResourcePermission(appInstance, resourceType, patternType, connectClusterOpt, name, SortedSet.from(permissions))
  }

  /**
   * Holds the circe codec, the tapir schema, the ordering and the model-to-DTO conversion, all as
   * givens or helpers for the wildcard type ApplicationResourcePermissionDto[?].
   */
  object ApplicationResourcePermissionDto {

    /**
     * The JSON carries the case name (TOPIC, CONSUMER_GROUP, SUBJECT, CONNECTOR) in a
     * "resourceType" field. The tapir configuration below must use the same discriminator, or the
     * documented schema stops matching the wire format.
     */
    given Configuration = Configuration.default.withDefaults.withDiscriminator("resourceType")
    /**
     * Derived for the bounded wildcard so that one codec covers all four cases. The "resourceType"
     * value selects the case, so {"resourceType":"CONNECTOR", ...} decodes only if connectCluster
     * is also present.
     */
    given Codec[ApplicationResourcePermissionDto[?]] = ConfiguredCodec.derived[ApplicationResourcePermissionDto[? <: PublicRoleId]]

    // orders by application instance, resource type, pattern type, name and connect cluster
    given Ordering[ApplicationResourcePermissionDto[?]] =
      // A SortedSet built with this ordering treats two permissions with equal keys as one entry.
      // Entries that differ only in roles therefore collapse, and only one of them survives.
      Ordering.by[ApplicationResourcePermissionDto[?], (String, String, String, String, String)](p =>
        (p.appInstance.toString, p.resourceType.toString, p.patternType.toString, p.name, p.connectClusterOpt.fold("")(_.toString))
      )

    /**
     * Chooses the case from model.resourceType and re-wraps each role id in that case's typed id.
     * For example, a TOPIC model with roles {topicConsume} becomes TOPIC(...,
     * SortedSet(PublicTopicRoleId.unsafe(topicConsume))).
     */
    def fromModel(model: ApplicationResourcePermission): ApplicationResourcePermissionDto[?] =
      model.resourceType match
        // The TOPIC, CONSUMER_GROUP and SUBJECT branches ignore model.connectCluster, so any
        // cluster set on such a model is dropped.
        case ResourceType.TOPIC          => TOPIC(model.appInstance, model.patternType, model.name, model.permissions.map(PublicTopicRoleId.unsafe))
        case ResourceType.CONSUMER_GROUP =>
          CONSUMER_GROUP(model.appInstance, model.patternType, model.name, model.permissions.map(PublicConsumerGroupRoleId.unsafe))
        case ResourceType.SUBJECT        => SUBJECT(model.appInstance, model.patternType, model.name, model.permissions.map(PublicSubjectRoleId.unsafe))
        case ResourceType.CONNECTOR      =>
          // A CONNECTOR model must carry a connect cluster; `.get` throws when it is None. Role
          // ids are converted with `unsafe`, so they are assumed to already match the resource
          // type.
          CONNECTOR(model.appInstance, model.patternType, model.connectCluster.get, model.name, model.permissions.map(PublicKafkaConnectRoleId.unsafe))

    // for tapir
    given customConfiguration: TapirConfiguration = TapirConfiguration.default.withDiscriminator("resourceType")
    /**
     * Derived with the tapir configuration just above, which uses the same "resourceType"
     * discriminator as the circe Configuration.
     */
    given Schema[ApplicationResourcePermissionDto[?]] = Schema.derived[ApplicationResourcePermissionDto[? <: PublicRoleId]]
  }

  /**
   * fromDto maps application to the model's appName and name to its name, and toDto reverses this;
   * the metadata part carries only these two fields.
   */
  case class ApplicationGroupMetadata(
      application: ResourceName,
      name: ResourceName
  ) derives Codec.AsObject,
        Schema

  /**
   * Permission sets are kept ordered by the given Ordering, so encoded output lists them in a
   * stable order.
   */
  case class ApplicationGroupSpec(
      displayName: String,
      description: Option[String],
      permissions: SortedSet[ApplicationResourcePermissionDto[?]],
      members: SortedSet[Email],
      externalGroups: Option[SortedSet[String]],
      membersFromExternalGroups: Option[SortedSet[Email]]
  ) derives Codec.AsObject,
        Schema
