// Stand-in for Confluent's kafka-schema-registry-client (io.confluent:kafka-schema-registry-json-schema-provider), which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.json

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

/** A JSON Schema, kept as its text. */
class JsonSchema(schemaString: String, val references: java.util.List[SchemaReference]) extends ParsedSchema:
  def this(schemaString: String) = this(schemaString, java.util.List.of())

  def schemaType: String      = "JSON"
  def canonicalString: String = schemaString
