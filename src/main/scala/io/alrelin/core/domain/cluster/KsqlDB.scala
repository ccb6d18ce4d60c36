package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.NonEmpty
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema
import sttp.tapir.generic.Configuration as TapirConfiguration

import java.util.UUID

/** How the program authenticates to a ksqlDB server. JSON: an object with a "type" field. */
sealed trait KsqlDBSecurity

object KsqlDBSecurity:
  case object NoSecurity extends KsqlDBSecurity

  /** HTTP basic authentication. In an EncryptedKsqlDB `password` holds the encrypted password. */
  final case class BasicAuth(username: String, password: String) extends KsqlDBSecurity

  private given Configuration      = Configuration.default.withDiscriminator("type")
  private given TapirConfiguration = TapirConfiguration.default.withDiscriminator("type")

  given Codec[KsqlDBSecurity]  = ConfiguredCodec.derived
  given Schema[KsqlDBSecurity] = Schema.derived

/** A ksqlDB server attached to a Kafka cluster, without its technical id (what a request carries). */
final case class KsqlDB(slug: KsqlDB.KsqlDBSlug, url: String, security: KsqlDBSecurity, ignoreUntrustedCertificate: Boolean)

object KsqlDB:
  /** The slug that names a ksqlDB server within its Kafka cluster. */
  type KsqlDBSlug = String Refined NonEmpty

/** A stored ksqlDB server, decrypted. */
final case class KsqlDBWithId(
    id: UUID,
    slug: KsqlDB.KsqlDBSlug,
    url: String,
    security: KsqlDBSecurity,
    ignoreUntrustedCertificate: Boolean
):
  def withoutId: KsqlDB = KsqlDB(slug, url, security, ignoreUntrustedCertificate)

/**
 * A ksqlDB server as stored: the fields of KsqlDBWithId with the password of a BasicAuth security encrypted
 * (EncryptionUtils). On an upsert of an existing slug the repository keeps the stored id and ignores this one.
 */
final case class EncryptedKsqlDB(
    id: UUID,
    slug: KsqlDB.KsqlDBSlug,
    url: String,
    security: KsqlDBSecurity,
    ignoreUntrustedCertificate: Boolean
)
