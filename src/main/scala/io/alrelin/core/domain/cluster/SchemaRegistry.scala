package io.alrelin.core.domain.cluster

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema
import sttp.tapir.generic.Configuration as TapirConfiguration

import java.util.UUID

/** How the program authenticates to a Confluent-like schema registry. JSON: an object with a "type" field. */
sealed trait ConfluentLikeSchemaRegistrySecurity

object ConfluentLikeSchemaRegistrySecurity:
  case object NoSecurity extends ConfluentLikeSchemaRegistrySecurity

  /** HTTP basic authentication. In an EncryptedKafkaCluster `secret` holds the encrypted secret. */
  final case class BasicAuth(username: String, secret: String) extends ConfluentLikeSchemaRegistrySecurity

  private given Configuration      = Configuration.default.withDiscriminator("type")
  private given TapirConfiguration = TapirConfiguration.default.withDiscriminator("type")

  given Codec[ConfluentLikeSchemaRegistrySecurity]  = ConfiguredCodec.derived
  given Schema[ConfluentLikeSchemaRegistrySecurity] = Schema.derived

/** The schema registry of a Kafka cluster. JSON: an object with a "type" field. */
sealed trait SchemaRegistry

object SchemaRegistry:

  /**
   * A registry that speaks the Confluent schema registry REST API.
   * @param properties extra client properties given to the registry client
   */
  final case class ConfluentLike(
      url: String,
      security: ConfluentLikeSchemaRegistrySecurity,
      properties: Option[Map[String, String]],
      ignoreUntrustedCertificate: Boolean
  ) extends SchemaRegistry

  /** An AWS Glue registry, reached with the credentials of the program's environment; no client of it is made here. */
  final case class Glue(region: String, registryName: String) extends SchemaRegistry

  private given Configuration      = Configuration.default.withDiscriminator("type")
  private given TapirConfiguration = TapirConfiguration.default.withDiscriminator("type")

  given Codec[SchemaRegistry]  = ConfiguredCodec.derived
  given Schema[SchemaRegistry] = Schema.derived

/** A stored schema registry with its technical id. */
final case class SchemaRegistryWithId(id: UUID, registry: SchemaRegistry)
