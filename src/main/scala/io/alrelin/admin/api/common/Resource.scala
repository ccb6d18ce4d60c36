package io.alrelin.admin.api.common

import io.alrelin.core.domain.selfserve
import io.circe.{Decoder, Encoder}
import sttp.tapir.{FieldName, Schema, SchemaType}
import sttp.tapir.Schema.SName

/**
 * A resource as the API reads and writes it:
 * `{"apiVersion": "v1", "kind": "Application", "metadata": {...}, "spec": {...}}`.
 */
final case class Resource[M, S, K, V](apiVersion: V, kind: K, metadata: M, spec: S)

object Resource:
  def fromTuple[M, S, K, V](ms: (M, S), kind: K, version: V): Resource[M, S, K, V] =
    Resource(version, kind, ms._1, ms._2)

  given encoder[M: Encoder, S: Encoder, K: Encoder, V: Encoder]: Encoder.AsObject[Resource[M, S, K, V]] =
    Encoder.forProduct4("apiVersion", "kind", "metadata", "spec")(r => (r.apiVersion, r.kind, r.metadata, r.spec))

  given decoder[M: Decoder, S: Decoder, K: Decoder, V: Decoder]: Decoder[Resource[M, S, K, V]] =
    Decoder.forProduct4("apiVersion", "kind", "metadata", "spec")(Resource.apply[M, S, K, V])

  /** Named after the metadata and spec schemas, so the resources of different kinds stay apart in the documentation. */
  given schema[M, S, K, V](using m: Schema[M], s: Schema[S], k: Schema[K], v: Schema[V]): Schema[Resource[M, S, K, V]] =
    Schema(
      SchemaType.SProduct[Resource[M, S, K, V]](
        List(
          SchemaType.SProductField[Resource[M, S, K, V], V](FieldName("apiVersion"), v, r => Some(r.apiVersion)),
          SchemaType.SProductField[Resource[M, S, K, V], K](FieldName("kind"), k, r => Some(r.kind)),
          SchemaType.SProductField[Resource[M, S, K, V], M](FieldName("metadata"), m, r => Some(r.metadata)),
          SchemaType.SProductField[Resource[M, S, K, V], S](FieldName("spec"), s, r => Some(r.spec))
        )
      ),
      Some(SName("Resource", List(m.name, s.name).flatten.map(_.fullName)))
    )

  /** A topic of the catalog, sent as a resource of kind "Topic" with the topic's metadata and spec. */
  type TopicResource = Resource[selfserve.Topic.TopicMetadata, selfserve.Topic.TopicSpec, String, Version.V1.type]

  object TopicResource:
    val Kind = "Topic"

    def fromTopic(topic: selfserve.Topic): TopicResource = fromTuple(topic.toMetadataAndSpec, Kind, Version.V1)
