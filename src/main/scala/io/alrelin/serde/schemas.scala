package io.alrelin.serde

import io.confluent.kafka.schemaregistry.{avro, json, protobuf, ParsedSchema}

/** A schema parsed by the registry client (the parsing is done when the Confluent class is built), ready to be registered. */
sealed trait SerdeSchema:
  def parsed: ParsedSchema

final case class AvroSchema(parsed: avro.AvroSchema) extends SerdeSchema

object AvroSchema:
  def make(parsed: avro.AvroSchema): Either[Throwable, AvroSchema] = Right(AvroSchema(parsed))

final case class JsonSchema(parsed: json.JsonSchema) extends SerdeSchema

object JsonSchema:
  def make(parsed: json.JsonSchema): Either[Throwable, JsonSchema] = Right(JsonSchema(parsed))

final case class ProtobufSchema(parsed: protobuf.ProtobufSchema) extends SerdeSchema

object ProtobufSchema:
  def make(parsed: protobuf.ProtobufSchema): Either[Throwable, ProtobufSchema] = Right(ProtobufSchema(parsed))
