package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams

/** How the program authenticates to a Kafka Connect REST API. */
sealed trait KafkaConnectSecurity

object KafkaConnectSecurity:
  case object NoSecurity extends KafkaConnectSecurity

  /** HTTP basic authentication. In an EncryptedKafkaConnect `password` holds the encrypted password. */
  final case class BasicAuth(username: NonEmptyString, password: String) extends KafkaConnectSecurity

/**
 * A Kafka Connect cluster attached to a Kafka cluster, without its technical id (what a request carries).
 * @param headers extra HTTP headers sent with every request to the REST API
 */
final case class KafkaConnect(
    slug: KafkaConnectSlug,
    name: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    security: KafkaConnectSecurity,
    labels: Map[LabelKey, String]
)

/** A stored Kafka Connect cluster, decrypted. */
final case class KafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    name: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    security: KafkaConnectSecurity,
    labels: Map[LabelKey, String]
):
  def withoutId: KafkaConnect = KafkaConnect(slug, name, url, headers, ignoreUntrustedCertificate, security, labels)

  /** What a client of this Kafka Connect needs; `caPems` are the CA certificates its server certificate is checked against. */
  def toConnectionParams(caPems: List[KafkaServerCaPem]): KafkaConnectConnectionParams =
    KafkaConnectConnectionParams(url.value, headers, security, caPems, ignoreUntrustedCertificate)

/**
 * A Kafka Connect cluster as stored: the same fields as KafkaConnectWithId, with the password of a BasicAuth security
 * encrypted (EncryptionUtils). `id` is the stored id; on an upsert of an existing slug the repository keeps the stored
 * id and ignores this one.
 */
final case class EncryptedKafkaConnect(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    name: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Map[String, String],
    ignoreUntrustedCertificate: Boolean,
    security: KafkaConnectSecurity,
    labels: Map[LabelKey, String]
)
