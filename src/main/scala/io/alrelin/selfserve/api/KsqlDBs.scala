/*
 * Converts stored ksqlDB server models into the API's metadata and spec pair; both carry circe
 * codecs and tapir schemas.
 */
package io.alrelin.selfserve.api

import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBSecurity, KsqlDBWithId}
import io.alrelin.core.domain.cluster.RefinedCodecs.given
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.circe.Codec
import sttp.tapir.Schema

/** The API view of the ksqlDB servers of a cluster (what the audit log records for them). */
object KsqlDBs:
  final case class KsqlDBMetadata(name: KsqlDB.KsqlDBSlug, cluster: ClusterSlug) derives Codec.AsObject, Schema

  final case class KsqlDBSpec(url: String, security: KsqlDBSecurity, ignoreUntrustedCertificate: Boolean)
      derives Codec.AsObject, Schema

  def fromModel(clusterSlug: ClusterSlug, ksqlDB: KsqlDBWithId): (KsqlDBMetadata, KsqlDBSpec) =
    // Drops the id and converts the rest the same way, so both overloads give the same pair.
    fromModel(clusterSlug, ksqlDB.withoutId)

  def fromModel(clusterSlug: ClusterSlug, ksqlDB: KsqlDB): (KsqlDBMetadata, KsqlDBSpec) =
    (KsqlDBMetadata(ksqlDB.slug, clusterSlug), KsqlDBSpec(ksqlDB.url, ksqlDB.security, ksqlDB.ignoreUntrustedCertificate))
