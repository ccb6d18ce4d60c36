// Stand-in for Confluent's schema registry client, which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

/** A schema that a registry client parsed: its type ("AVRO", "JSON", "PROTOBUF"), its text and the schemas it refers to. */
trait ParsedSchema:
  def schemaType: String
  def canonicalString: String
  def references: java.util.List[SchemaReference]
