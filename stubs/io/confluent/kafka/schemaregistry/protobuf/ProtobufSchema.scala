// Stand-in for Confluent's kafka-schema-registry-client (io.confluent:kafka-protobuf-provider), which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.protobuf

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

/** A Protobuf schema, kept as its text. */
class ProtobufSchema(schemaString: String, val references: java.util.List[SchemaReference]) extends ParsedSchema:
  def this(schemaString: String) = this(schemaString, java.util.List.of())

  def schemaType: String      = "PROTOBUF"
  def canonicalString: String = schemaString
