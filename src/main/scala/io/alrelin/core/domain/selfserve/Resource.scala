package io.alrelin.core.domain.selfserve

import enumeratum.{Enum, EnumEntry}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.service.platform.Resource as PlatformResource
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.{Schema, Validator}

/** JSON and schema of the self-serve enums: a case is written as its name in upper snake case, and read ignoring case and underscores. */
private[selfserve] object EnumJson:
  private def normalize(s: String): String = s.replace("_", "").replace("-", "").toLowerCase

  def encoder[E](name: E => String): Encoder[E] = Encoder.encodeString.contramap(name)

  def decoder[E](typeName: String, values: Seq[E], name: E => String): Decoder[E] =
    Decoder.decodeString.emap(s =>
      values
        .find(v => normalize(name(v)) == normalize(s))
        .toRight(s"Unknown $typeName '$s', expected one of ${values.map(name).mkString(", ")}")
    )

  def schema[E](values: Seq[E], name: E => String): Schema[E] =
    Schema.string[E].validate(Validator.enumeration(values.toList, (v: E) => Some(name(v))))

/** The kind of a resource owned by an application instance. */
sealed trait ResourceType extends EnumEntry with EnumEntry.UpperSnakecase

object ResourceType extends Enum[ResourceType]:
  case object Topic         extends ResourceType
  case object Subject       extends ResourceType
  case object ConsumerGroup extends ResourceType
  case object Connector     extends ResourceType

  val values: IndexedSeq[ResourceType] = findValues

  given Encoder[ResourceType] = EnumJson.encoder(_.entryName)
  given Decoder[ResourceType] = EnumJson.decoder("resource type", values, _.entryName)
  given Schema[ResourceType]  = EnumJson.schema(values, _.entryName)

/** How a resource name is matched: as the exact name, or as a prefix of names. */
enum ResourcePatternType:
  case Literal, Prefixed

object ResourcePatternType:
  private def name(p: ResourcePatternType): String = p.toString.toUpperCase
  given Encoder[ResourcePatternType] = EnumJson.encoder(name)
  given Decoder[ResourcePatternType] = EnumJson.decoder("pattern type", values.toSeq, name)
  given Schema[ResourcePatternType]  = EnumJson.schema(values.toSeq, name)

/** The access an application instance permission grants. Write is a superset of Read. */
enum ResourcePermission:
  case Read, Write

object ResourcePermission:
  private def name(p: ResourcePermission): String = p.toString.toUpperCase
  given Encoder[ResourcePermission] = EnumJson.encoder(name)
  given Decoder[ResourcePermission] = EnumJson.decoder("permission", values.toSeq, name)
  given Schema[ResourcePermission]  = EnumJson.schema(values.toSeq, name)

/** How an application instance owns a resource: fully, or with limited rights. */
enum OwnershipMode:
  case ALL, LIMITED

object OwnershipMode:
  given Encoder[OwnershipMode] = EnumJson.encoder(_.toString)
  given Decoder[OwnershipMode] = EnumJson.decoder("ownership mode", values.toSeq, _.toString)
  given Schema[OwnershipMode]  = EnumJson.schema(values.toSeq, _.toString)

/** The pattern type of an application group permission. */
enum PatternType:
  case LITERAL, PREFIXED

object PatternType:
  given Encoder[PatternType] = EnumJson.encoder(_.toString)
  given Decoder[PatternType] = EnumJson.decoder("pattern type", values.toSeq, _.toString)
  given Schema[PatternType]  = EnumJson.schema(values.toSeq, _.toString)

/**
 * A resource of a cluster: a topic, subject, consumer group or connector, named literally or by prefix. A connector
 * also names its Kafka Connect cluster.
 */
final case class Resource(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug]
) derives Codec.AsObject,
      Schema:

  /** The resource itself, so that `toResource()` and `toResource` both give it. */
  def apply(): Resource = this

  /** The name as an RBAC pattern: the name, followed by "*" when it is a prefix. */
  def resourceName: String = patternType match
    case ResourcePatternType.Literal  => name
    case ResourcePatternType.Prefixed => s"$name*"

  /**
   * The RBAC resource on the cluster `clusterId`. A connector needs the id of its Kafka Connect, `connectId`: a
   * connector without one is a programming error and throws IllegalArgumentException.
   */
  def toSealedResource(clusterId: ClusterId, connectId: Option[KafkaConnectId]): PlatformResource.SealedResource =
    val cluster = Some(clusterId.toString)
    `type` match
      case ResourceType.Topic         => PlatformResource.Topic(resourceName, cluster)
      case ResourceType.Subject       => PlatformResource.Subject(resourceName, cluster)
      case ResourceType.ConsumerGroup => PlatformResource.ConsumerGroup(resourceName, cluster)
      case ResourceType.Connector     =>
        val id = connectId.getOrElse(throw IllegalArgumentException(s"Connector resource $name has no Kafka Connect id"))
        PlatformResource.KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(clusterId.toString, id), resourceName)

/** A resource owned by an application instance, with its ownership mode (None: full ownership). */
final case class ResourceWithOwnership(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug],
    ownershipMode: Option[OwnershipMode]
) derives Codec.AsObject,
      Schema:

  def toResource: Resource = Resource(`type`, name, patternType, connectCluster)
