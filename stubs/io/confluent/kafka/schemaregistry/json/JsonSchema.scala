// Stand-in for Confluent's schema registry client, which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.json

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.networknt.schema.{JsonSchemaFactory, SchemaLocation, SpecVersion, SpecVersionDetector}
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

/** A JSON Schema, checked against the meta-schema of its draft (7 by default) when built: an invalid one throws. */
class JsonSchema(schemaString: String, val references: java.util.List[SchemaReference]) extends ParsedSchema:
  val jsonNode: JsonNode = ObjectMapper().readTree(schemaString)

  private val draft  = SpecVersionDetector.detectOptionalVersion(jsonNode, false).orElse(SpecVersion.VersionFlag.V7)
  private val errors = JsonSchemaFactory.getInstance(draft).getSchema(SchemaLocation.of(draft.getId)).validate(jsonNode)
  require(errors.isEmpty, errors.toString)

  def schemaType: String      = "JSON"
  def canonicalString: String = jsonNode.toString
