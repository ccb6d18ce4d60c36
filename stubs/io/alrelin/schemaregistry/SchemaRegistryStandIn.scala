// Stands in for a Confluent-like schema registry server, which no registry serves: in memory, the REST calls that ConfluentSchemaRegistryClient makes.
package io.alrelin.schemaregistry

import com.fasterxml.jackson.databind.JsonNode
import com.squareup.wire.schema.internal.parser.{MessageElement, TypeElement}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import io.circe.syntax.*
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import org.apache.avro.SchemaCompatibility

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** The registry's state; its server answers one request at a time. */
final class SchemaRegistryStandIn:
  private case class Stored(schemaType: String, schema: String, references: List[SchemaReference])
  private case class Version(version: Int, id: Int, deleted: Boolean)

  private val schemas  = mutable.ArrayBuffer[Stored]() // a schema's id is its index + 1
  private val subjects = mutable.LinkedHashMap[String, Vector[Version]]()
  private val config   = mutable.Map[Option[String], String](None -> "BACKWARD") // None: the global level

  /**
   * Puts the HTTP status itself in error_code, where the Confluent registry gives finer codes such
   * as 40401 for an unknown subject, 40402 for an unknown version and 42201 for an invalid schema.
   */
  private def error(status: Int, message: String) = status -> Json.obj("error_code" -> status.asJson, "message" -> message.asJson)
  private def live(s: String) = subjects.getOrElse(s, Vector()).filterNot(_.deleted)
  private def stored(v: Version) = schemas(v.id - 1)

  private def parsed(st: Stored): ParsedSchema =
    val refs = st.references.asJava
    st.schemaType match
      case "AVRO"     => AvroSchema(st.schema, refs, resolve(st.references, java.util.LinkedHashMap()))
      case "JSON"     => JsonSchema(st.schema, refs)
      case "PROTOBUF" => ProtobufSchema(st.schema, refs)

  /** Adds the texts of the referenced schemas, each after those it refers to. */
  private def resolve(refs: List[SchemaReference], texts: java.util.Map[String, String]): java.util.Map[String, String] =
    refs.foreach(r => live(r.subject).find(_.version == r.version).map(stored).foreach(st => resolve(st.references, texts).put(r.name, st.schema)))
    texts

  /** The request's schema in its canonical form, or why it is invalid. */
  private def request(b: ACursor): Either[String, (Stored, ParsedSchema)] =
    val st = Stored(b.get[String]("schemaType").getOrElse("AVRO"), b.get[String]("schema").getOrElse(""), b.get[List[SchemaReference]]("references").getOrElse(Nil))
    Try(parsed(st)).toEither.left.map(e => s"Invalid schema: $e").map(p => st.copy(schema = p.canonicalString) -> p)

  /** Why a reader of `reader` could not read data written with `writer`. */
  private def unreadable(reader: ParsedSchema, writer: ParsedSchema): List[String] = (reader, writer) match
    case (r: AvroSchema, w: AvroSchema) =>
      SchemaCompatibility.checkReaderWriterCompatibility(r.rawSchema, w.rawSchema).getResult.getIncompatibilities.asScala.toList
        .map(i => s"${i.getType} at ${i.getLocation}: ${i.getMessage}")
    case (r: JsonSchema, w: JsonSchema) => unreadable(r.jsonNode, w.jsonNode, "#")
    // Finds only removed messages and fields whose type changed under the same tag, a small part
    // of the Confluent registry's Protobuf rules.
    case (r: ProtobufSchema, w: ProtobufSchema) =>
      // Each message, nested ones too, by name: the type of each field tag.
      def messages(ts: Iterable[TypeElement], in: String): Map[String, Map[Int, String]] = ts.collect { case m: MessageElement =>
        val fields = (m.getFields.asScala ++ m.getOneOfs.asScala.flatMap(_.getFields.asScala)).map(f => f.getTag -> f.getType)
        messages(m.getNestedTypes.asScala, s"$in${m.getName}.") + (in + m.getName -> fields.toMap)
      }.flatten.toMap
      val read = messages(r.rawSchema.getTypes.asScala, "")
      messages(w.rawSchema.getTypes.asScala, "").toList.flatMap((name, fields) =>
        read.get(name).fold(List(s"Message $name removed"))(now =>
          fields.collect { case (tag, t) if now.get(tag).exists(_ != t) => s"Field $tag of $name changed type from $t to ${now(tag)}" }
        )
      )
    case _ => List(s"Schema type changed from ${writer.schemaType} to ${reader.schemaType}")

  /**
   * Checks far fewer JSON Schema changes than the Confluent registry: a changed type, a newly
   * required property, and a property removed where additionalProperties is false, recursing into
   * shared properties.
   */
  private def unreadable(r: JsonNode, w: JsonNode, at: String): List[String] =
    def required(n: JsonNode) = n.path("required").asScala.map(_.asText).toSet
    def properties(n: JsonNode) = n.path("properties").properties.asScala.map(e => e.getKey -> e.getValue).toMap
    val (rp, wp) = (properties(r), properties(w))
    Option.when(r.has("type") && w.has("type") && r.get("type") != w.get("type"))(s"$at: type ${w.get("type")} became ${r.get("type")}").toList ++
      (required(r) -- required(w)).map(p => s"$at: property $p became required") ++
      (if r.path("additionalProperties").asBoolean(true) then Nil else (wp.keySet -- rp.keySet).map(p => s"$at: property $p removed")) ++
      rp.keySet.intersect(wp.keySet).toList.flatMap(p => unreadable(rp(p), wp(p), s"$at/properties/$p"))

  /** Why `schema` breaks the subject's compatibility level. */
  private def conflicts(s: String, schema: ParsedSchema): List[String] =
    val level    = config.getOrElse(Some(s), config(None))
    val versions = live(s).map(v => parsed(stored(v))).toList
    (if level.endsWith("TRANSITIVE") then versions else versions.lastOption.toList).flatMap(old =>
      (if level.startsWith("FORWARD") || level == "NONE" then Nil else unreadable(schema, old)) ++
        (if level.startsWith("FORWARD") || level.startsWith("FULL") then unreadable(old, schema) else Nil)
    )

  def answer(method: String, path: List[String], deleted: Boolean, body: ACursor): (Int, Json) = (method, path) match
    case ("GET", List("subjects")) => 200 -> subjects.collect { case (s, vs) if deleted || vs.exists(!_.deleted) => s }.toList.asJson
    // Ignores ?deleted=true here, so a soft-deleted version is never returned, unlike the
    // Confluent registry.
    case ("GET", List("subjects", s, "versions", v)) =>
      live(s).filter(x => v == "latest" || x.version.toString == v).lastOption.fold(error(404, s"Subject $s version $v not found")) { v =>
        val st = stored(v)
        200 -> Json.obj("subject" -> s.asJson, "id" -> v.id.asJson, "version" -> v.version.asJson, "schemaType" -> st.schemaType.asJson,
          "schema" -> st.schema.asJson, "references" -> st.references.asJson)
      }
    case ("POST", List("subjects", s, "versions")) => request(body) match
        case Left(message) => error(422, message)
        case Right((st, schema)) =>
          lazy val reasons = conflicts(s, schema)
          if !live(s).exists(stored(_) == st) && reasons.isEmpty then
            if !schemas.contains(st) then schemas += st
            val all = subjects.getOrElse(s, Vector())
            subjects(s) = all :+ Version(all.map(_.version).maxOption.getOrElse(0) + 1, schemas.indexOf(st) + 1, false)
          live(s).find(stored(_) == st).fold(error(409, s"Schema incompatible with an earlier one of $s: ${reasons.mkString("; ")}"))(v =>
            200 -> Json.obj("id" -> v.id.asJson)
          )
    case ("DELETE", List("subjects", s)) if live(s).nonEmpty =>
      subjects(s) = subjects(s).map(_.copy(deleted = true))
      200 -> subjects(s).map(_.version).asJson
    case ("POST", "compatibility" :: "subjects" :: s :: "versions" :: _) => request(body) match
        case Left(message) => error(422, message)
        case Right((_, schema)) =>
          val reasons = conflicts(s, schema)
          200 -> Json.obj("is_compatible" -> reasons.isEmpty.asJson, "messages" -> reasons.asJson)
    case ("GET", "config" :: s) if config.contains(s.headOption) => 200 -> Json.obj("compatibilityLevel" -> config(s.headOption).asJson)
    case ("PUT", "config" :: s) =>
      // Stores any text as the level, an empty one if absent, where the Confluent registry refuses
      // an unknown level (42203); conflicts then treats such a level like BACKWARD.
      config(s.headOption) = body.get[String]("compatibility").getOrElse("")
      200 -> Json.obj("compatibility" -> config(s.headOption).asJson)
    case ("DELETE", List("config", s)) if config.contains(Some(s)) => 200 -> Json.obj("compatibilityLevel" -> config.remove(Some(s)).asJson)
    case _ => error(404, s"Not found: $method /${path.mkString("/")}")

object SchemaRegistryStandIn:
  /** Serves a new, empty registry on the loopback address (port 0: any free port). */
  def start(port: Int): HttpServer =
    val registry = SchemaRegistryStandIn()
    val server   = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", (ex: HttpExchange) =>
      val uri  = ex.getRequestURI
      val path = uri.getRawPath.split('/').toList.filter(_.nonEmpty).map(URLDecoder.decode(_, UTF_8))
      val body = parse(String(ex.getRequestBody.readAllBytes, UTF_8)).getOrElse(Json.obj()).hcursor
      val (status, json) = Try(registry.answer(ex.getRequestMethod, path, uri.getQuery == "deleted=true", body)).getOrElse(500 -> Json.obj())
      val bytes = json.noSpaces.getBytes(UTF_8)
      ex.getResponseHeaders.add("Content-Type", "application/json")
      ex.sendResponseHeaders(status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    )
    server.start()
    server

  /** `main [port]`: serves a registry on the port (8081 by default) until stopped. */
  def main(args: Array[String]): Unit =
    println(s"Schema registry stand-in at http://localhost:${start(args.headOption.fold(8081)(_.toInt)).getAddress.getPort}")
