package io.alrelin.core.domain.selfserve.kafkaConnect

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{KafkaConnect, KafkaConnectSecurity}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.cluster.RefinedCodecs.given
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.kafkaConnect.KafkaConnectSpec.KafkaConnectSecurityForCli
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema
import sttp.tapir.generic.Configuration as TapirConfiguration

/** The API metadata of a Kafka Connect cluster. */
final case class KafkaConnectMetadata(name: KafkaConnectSlug, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]])
    derives Codec.AsObject, Schema

/**
 * The API spec of a Kafka Connect cluster.
 * @param headers extra HTTP headers sent to the REST API
 * @param ignoreUntrustedCertificate accept any server certificate (default false)
 * @param security None means no security
 */
final case class KafkaConnectSpec(
    displayName: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Option[Map[String, String]],
    ignoreUntrustedCertificate: Option[Boolean],
    security: Option[KafkaConnectSecurityForCli]
) derives Codec.AsObject, Schema

object KafkaConnectSpec:
  /** How the program authenticates to the REST API, as the API writes it. JSON: an object with a "type" field. */
  sealed trait KafkaConnectSecurityForCli

  object KafkaConnectSecurityForCli:
    case object NoSecurity extends KafkaConnectSecurityForCli
    final case class BasicAuth(username: NonEmptyString, password: String) extends KafkaConnectSecurityForCli

    private given Configuration      = Configuration.default.withDiscriminator("type")
    private given TapirConfiguration = TapirConfiguration.default.withDiscriminator("type")

    given Codec[KafkaConnectSecurityForCli]  = ConfiguredCodec.derived
    given Schema[KafkaConnectSecurityForCli] = Schema.derived

    def fromDomain(security: KafkaConnectSecurity): KafkaConnectSecurityForCli = security match
      case KafkaConnectSecurity.NoSecurity                    => NoSecurity
      case KafkaConnectSecurity.BasicAuth(username, password) => BasicAuth(username, password)

    def toDomain(security: KafkaConnectSecurityForCli): KafkaConnectSecurity = security match
      case NoSecurity                    => KafkaConnectSecurity.NoSecurity
      case BasicAuth(username, password) => KafkaConnectSecurity.BasicAuth(username, password)

/**
 * A Kafka Connect cluster as the self-serve API handles it. Absent optional spec fields are normalized (no labels,
 * no headers, certificates checked, no security), so two values describing the same connect are equal.
 */
final case class KafkaConnectForCli(
    name: KafkaConnectSlug,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    displayName: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    security: KafkaConnectSecurityForCli
):
  /** The connect to store in `cluster`. */
  def toKafkaConnect: KafkaConnect =
    KafkaConnect(
      slug = name,
      name = displayName,
      url = url,
      headers = headers,
      ignoreUntrustedCertificate = ignoreUntrustedCertificate,
      security = KafkaConnectSecurityForCli.toDomain(security),
      labels = labels
    )

  def toMetadataAndSpec: (KafkaConnectMetadata, KafkaConnectSpec) =
    (
      KafkaConnectMetadata(name, cluster, Option.when(labels.nonEmpty)(labels)),
      KafkaConnectSpec(
        displayName,
        url,
        Option.when(headers.nonEmpty)(headers),
        Some(ignoreUntrustedCertificate),
        Some(security).filter(_ != KafkaConnectSecurityForCli.NoSecurity)
      )
    )

object KafkaConnectForCli:
  def fromKafkaConnect(clusterSlug: ClusterSlug, kafkaConnect: KafkaConnect): KafkaConnectForCli =
    KafkaConnectForCli(
      name = kafkaConnect.slug,
      cluster = clusterSlug,
      labels = kafkaConnect.labels,
      displayName = kafkaConnect.name,
      url = kafkaConnect.url,
      headers = kafkaConnect.headers,
      ignoreUntrustedCertificate = kafkaConnect.ignoreUntrustedCertificate,
      security = KafkaConnectSecurityForCli.fromDomain(kafkaConnect.security)
    )

  def fromMetadataAndSpec(metadata: KafkaConnectMetadata, spec: KafkaConnectSpec): KafkaConnectForCli =
    KafkaConnectForCli(
      name = metadata.name,
      cluster = metadata.cluster,
      labels = metadata.labels.getOrElse(Map.empty),
      displayName = spec.displayName,
      url = spec.url,
      headers = spec.headers.getOrElse(Map.empty),
      ignoreUntrustedCertificate = spec.ignoreUntrustedCertificate.getOrElse(false),
      security = spec.security.getOrElse(KafkaConnectSecurityForCli.NoSecurity)
    )
