package io.alrelin.core.domain.clusters.values

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.values.{ResourceName, StringSubtype}
import zio.prelude.Newtype

import java.util.UUID

/** The technical id of a Kafka cluster; its toString is the id stored in RBAC resources. */
object ClusterId extends Newtype[UUID]
type ClusterId = ClusterId.Type

/** The slug that names a Kafka cluster in the API. */
object ClusterSlug extends StringSubtype:
  def fromResourceName(name: ResourceName): ClusterSlug = wrap(name)

  given Conversion[String, ClusterSlug] = wrap(_)
type ClusterSlug = ClusterSlug.Type

object ClusterName extends StringSubtype
type ClusterName = ClusterName.Type

object BootstrapServers extends StringSubtype
type BootstrapServers = BootstrapServers.Type

object Color extends StringSubtype
type Color = Color.Type

object Icon extends StringSubtype
type Icon = Icon.Type

/** A CA certificate in PEM form that the brokers' and services' certificates are checked against. */
final case class KafkaServerCaPem(pem: String)
object KafkaServerCaPem:
  def fromCert(cert: Certificate): KafkaServerCaPem = KafkaServerCaPem(cert.pem)
