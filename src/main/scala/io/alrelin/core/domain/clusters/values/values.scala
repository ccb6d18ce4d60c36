package io.alrelin.core.domain.clusters.values

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.values.ResourceName
import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.{Newtype, Subtype}

import java.util.UUID

/** The technical id of a Kafka cluster; its toString is the id stored in RBAC resources. */
object ClusterId extends Newtype[UUID]
type ClusterId = ClusterId.Type

/** The slug that names a Kafka cluster in the API. */
object ClusterSlug extends Subtype[String]:
  def unsafe(s: String): ClusterSlug                  = wrap(s)
  def fromResourceName(name: ResourceName): ClusterSlug = wrap(name)

  given Conversion[String, ClusterSlug]                   = wrap(_)
  given Encoder[ClusterSlug]                              = Encoder.encodeString.contramap(identity)
  given Decoder[ClusterSlug]                              = Decoder.decodeString.map(wrap)
  given Schema[ClusterSlug]                               = Schema.string
  given Codec[String, ClusterSlug, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)
type ClusterSlug = ClusterSlug.Type

object ClusterName extends Subtype[String]:
  given Encoder[ClusterName] = Encoder.encodeString.contramap(identity)
  given Decoder[ClusterName] = Decoder.decodeString.map(wrap)
  given Schema[ClusterName]  = Schema.string
type ClusterName = ClusterName.Type

object BootstrapServers extends Subtype[String]:
  given Encoder[BootstrapServers] = Encoder.encodeString.contramap(identity)
  given Decoder[BootstrapServers] = Decoder.decodeString.map(wrap)
  given Schema[BootstrapServers]  = Schema.string
type BootstrapServers = BootstrapServers.Type

object Color extends Subtype[String]:
  given Encoder[Color] = Encoder.encodeString.contramap(identity)
  given Decoder[Color] = Decoder.decodeString.map(wrap)
  given Schema[Color]  = Schema.string
type Color = Color.Type

object Icon extends Subtype[String]:
  given Encoder[Icon] = Encoder.encodeString.contramap(identity)
  given Decoder[Icon] = Decoder.decodeString.map(wrap)
  given Schema[Icon]  = Schema.string
type Icon = Icon.Type

/** A CA certificate in PEM form that the brokers' and services' certificates are checked against. */
final case class KafkaServerCaPem(pem: String)
object KafkaServerCaPem:
  def fromCert(cert: Certificate): KafkaServerCaPem = KafkaServerCaPem(cert.pem)
