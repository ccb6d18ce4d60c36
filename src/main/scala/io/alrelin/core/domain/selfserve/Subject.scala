package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema

/** The format of a schema; the case names are the schema types of the schema registry. */
enum SchemaFormat:
  case AVRO, JSON, PROTOBUF

object SchemaFormat:
  given Encoder[SchemaFormat] = EnumJson.encoder(_.toString)
  given Decoder[SchemaFormat] = EnumJson.decoder("schema format", values.toSeq, _.toString)
  given Schema[SchemaFormat]  = EnumJson.schema(values.toSeq, _.toString)

/** The compatibility level of a subject in the schema registry. */
enum SchemaCompatibility:
  case NONE, BACKWARD, BACKWARD_TRANSITIVE, FORWARD, FORWARD_TRANSITIVE, FULL, FULL_TRANSITIVE

object SchemaCompatibility:
  given Encoder[SchemaCompatibility] = EnumJson.encoder(_.toString)
  given Decoder[SchemaCompatibility] = EnumJson.decoder("schema compatibility", values.toSeq, _.toString)
  given Schema[SchemaCompatibility]  = EnumJson.schema(values.toSeq, _.toString)

/** A reference of a schema to the schema `version` of the subject `subject`, imported under `name`. */
final case class SchemaReference(name: String, subject: SubjectName, version: Int) derives Codec.AsObject, Schema

/**
 * A subject of the schema registry of a cluster with its latest schema. `compatibility` is set only when the subject
 * has its own level; `id` and `version` are those of the registered schema.
 */
final case class Subject(
    name: SubjectName,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    format: SchemaFormat,
    compatibility: Option[SchemaCompatibility],
    schema: String,
    id: Option[Int],
    version: Option[Int],
    references: List[SchemaReference]
):
  /** Empty labels and references are written as absent fields. */
  def toMetadataAndSpec: (SubjectMetadata, SubjectSpec) =
    (
      SubjectMetadata(name, cluster, Option.when(labels.nonEmpty)(labels)),
      SubjectSpec(format, compatibility, schema, id, version, Option.when(references.nonEmpty)(references))
    )

object Subject:
  /** Takes the metadata first. Absent labels and references are empty. */
  def fromSpecAndMetadata(metadata: SubjectMetadata, spec: SubjectSpec): Subject =
    Subject(
      metadata.name,
      metadata.cluster,
      metadata.labels.getOrElse(Map.empty),
      spec.format,
      spec.compatibility,
      spec.schema,
      spec.id,
      spec.version,
      spec.references.getOrElse(Nil)
    )

final case class SubjectMetadata(name: SubjectName, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]])
    derives Codec.AsObject,
      Schema

final case class SubjectSpec(
    format: SchemaFormat,
    compatibility: Option[SchemaCompatibility],
    schema: String,
    id: Option[Int],
    version: Option[Int],
    references: Option[List[SchemaReference]]
) derives Codec.AsObject,
      Schema
