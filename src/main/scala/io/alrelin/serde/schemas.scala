package io.alrelin.serde

import io.circe.Json
import io.circe.parser.parse
import io.confluent.kafka.schemaregistry.{avro, json, protobuf, ParsedSchema}
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

import scala.jdk.CollectionConverters.*

/** A schema checked on this side, ready to be registered: Avro, JSON Schema or Protobuf. */
sealed trait SerdeSchema:
  /** The Confluent parsed schema it was made from. */
  def parsed: ParsedSchema

  def schemaType: String                = parsed.schemaType
  def canonicalString: String           = parsed.canonicalString
  def references: List[SchemaReference] = parsed.references.asScala.toList

/** An Avro schema with its parsed Avro form. */
final case class AvroSchema(parsed: avro.AvroSchema, schema: org.apache.avro.Schema) extends SerdeSchema

object AvroSchema:
  def make(parsed: avro.AvroSchema): Either[Throwable, AvroSchema] = Right(AvroSchema(parsed, parsed.rawSchema))

/** A JSON Schema with its JSON document. */
final case class JsonSchema(parsed: json.JsonSchema, document: Json) extends SerdeSchema

object JsonSchema:
  /** Fails when the schema text is not a JSON document. */
  def make(parsed: json.JsonSchema): Either[Throwable, JsonSchema] = parse(parsed.canonicalString).map(JsonSchema(parsed, _))

final case class ProtobufSchema(parsed: protobuf.ProtobufSchema) extends SerdeSchema

object ProtobufSchema:
  def make(parsed: protobuf.ProtobufSchema): Either[Throwable, ProtobufSchema] = Right(ProtobufSchema(parsed))
