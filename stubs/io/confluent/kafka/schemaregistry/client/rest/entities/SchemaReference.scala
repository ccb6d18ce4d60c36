// Stand-in for Confluent's schema registry client, which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.client.rest.entities

import io.circe.Codec

/** A reference from a schema to the schema registered under `subject` at `version`, known in it as `name`. */
final case class SchemaReference(name: String, subject: String, version: Integer):
  def getName: String     = name
  def getSubject: String  = subject
  def getVersion: Integer = version

object SchemaReference:
  /** The registry's JSON form. */
  given Codec[SchemaReference] =
    Codec.forProduct3("name", "subject", "version")((n: String, s: String, v: Int) => SchemaReference(n, s, v))(r => (r.name, r.subject, r.version: Int))
