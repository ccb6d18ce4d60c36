// Stand-in for Confluent's kafka-schema-registry-client (io.confluent:kafka-schema-registry-client), which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.client.rest.entities

/** A reference from a schema to the schema registered under `subject` at `version`, known in it as `name`. */
final case class SchemaReference(name: String, subject: String, version: Integer):
  def getName: String     = name
  def getSubject: String  = subject
  def getVersion: Integer = version
