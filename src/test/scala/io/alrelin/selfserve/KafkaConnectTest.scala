/*
 * Drives the self-serve v2 HTTP API of the running test server for Kafka Connect clusters and
 * connectors, against a real Connect worker from TestConnect. It then runs an auto-restart job
 * through its service, outside HTTP. The companion's connect and connector helpers render the v2
 * JSON bodies, and each HTTP test first stores its own cluster slug so paths don't collide.
 * Responses are compared as (status, body) pairs, where an upsert answers with an upsertResult of
 * Created, Updated or NotChanged.
 */
package io.alrelin.selfserve

import io.alrelin.admin.api.common.adapters.AuthenticationChecker.hashKey
import io.alrelin.admin.repository.{CertificateRepository, KafkaClusterRepository, TokenRepository}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller.Token.{AdminToken, ApplicationInstanceToken}
import io.alrelin.core.domain.cluster.{EncryptedKafkaCluster, EncryptedKafkaConnect, KafkaConnectSecurity}
import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId.defaultOrg
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.adapters.{KafkaClientFactory, KafkaConnectClient}
import io.alrelin.devtools.api.core.service.KafkaConnectAutoRestartService
import io.alrelin.testkit.{TestConnect, TestDb}
import io.alrelin.testkit.TestServer.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.{ZIO, ZLayer, durationInt}

import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import scala.io.Source

/** Jobs 7 and 8 over HTTP against the started program, its connectors on a real Kafka Connect worker; auto-restart jobs. */
class KafkaConnectTest:
  import KafkaConnectTest.*

  @Test def kafkaConnectClusters(): Unit =
    cluster("c7")
    assertEquals((200, result("Created")), connect("c7", "k7"))
    // A dry run repeating the stored definition reports NotChanged.
    assertEquals((200, result("NotChanged")), connect("c7", "k7", dry = true))
    // A Kafka Connect under an unknown cluster slug gives 404.
    assertEquals(404, connect("none7", "k7")._1)
    val stored = run(ZIO.serviceWithZIO[KafkaClusterRepository](_.kafkaConnectBySlug("c7", KafkaConnectSlug.from("k7").toOption.get)))
    // The stored record never shows the basic-auth password in its string form, while the next
    // line shows the API's GET still returns it.
    assertTrue(stored.exists(!_.toString.contains("s3cret")), stored.toString)
    assertTrue(http("GET", s"$Base/c7/kafka-connect/k7")._2.contains("s3cret"))
    assertTrue(http("GET", s"$Base/c7/kafka-connect")._2.contains(TestConnect.url))
    assertEquals(200, http("DELETE", s"$Base/c7/kafka-connect/k7")._1)
    assertEquals(404, http("GET", s"$Base/c7/kafka-connect/k7")._1)

  @Test def connectors(): Unit =
    cluster("c8"); connect("c8", "k8")
    assertEquals(201, connector("POST", "c8", "src8", "900")._1)
    val got = http("GET", s"$Base/c8/connect/k8/connector/src8")._2
    // The created connector carries its class, the user label and the auto-restart frequency
    // label.
    assertTrue(got.contains("FileStreamSource") && got.contains(""""env":"dev"""") && got.contains(""""alrelin.io/auto-restart-frequency":"900""""), got)
    assertTrue(http("GET", s"$Base/c8/connect/k8/connector")._2.contains("src8"))
    // A PUT repeating the created definition reports NotChanged.
    assertEquals((200, result("NotChanged")), connector("PUT", "c8", "src8", "900"))
    assertEquals(200, http("DELETE", s"$Base/c8/connect/k8/connector/src8")._1)
    assertEquals(404, http("GET", s"$Base/c8/connect/k8/connector/src8")._1)

  @Test def connectorRules(): Unit =
    cluster("c9"); connect("c9", "k9")
    assertEquals(201, connector("POST", "c9", "src9", "600")._1)
    // A second POST for an existing connector is a conflict (409).
    assertEquals(409, connector("POST", "c9", "src9", "600")._1)
    // 599 and 86401 fall just outside the accepted range of 600 to 86400 seconds, which 434 and
    // 439 accept, and "1h" is not a number; all three give 400.
    for bad <- Seq("599", "86401", "1h") do assertEquals(400, connector("PUT", "c9", "src9", bad)._1)
    assertEquals((200, result("Updated")), connector("PUT", "c9", "src9", "86400", dry = true))
    assertEquals((200, result("Updated")), connector("PUT", "c9", "src9", "600", env = "prod"))
    assertEquals((200, result("Updated")), connector("PUT", "c9", "src9", "86400", env = "prod"))
    assertTrue(http("GET", s"$Base/c9/connect/k9/connector/src9")._2.contains(""""alrelin.io/auto-restart-frequency":"86400""""))
    assertEquals((200, result("NotChanged")), connector("PUT", "c9", "src9", "86400", env = "prod"))
    // Stores an instance token for instance none9 whose key hashes from "k9".
    run(ZIO.serviceWithZIO[TokenRepository](_.create(ApplicationInstanceToken(UUID.randomUUID(), defaultOrg, ResourceName("none9")), hashKey("k9"))))
    // That caller gets 403 even though the connector does not exist, so it is refused before any
    // 404.
    assertEquals(403, http("DELETE", s"$Base/c9/connect/k9/connector/missing", headers = Seq("Authorization" -> "Bearer k9"))._1)

  /** A stored job restarts the failed task of a sink (whose directory was missing) at its interval, once resumed at start. */
  @Test def autoRestartJobs(): Unit =
    // The sink writes into dir/d, which does not exist yet, so its task fails.
    val (dir, name, id) = (Files.createTempDirectory("sink"), ConnectorName.unsafe("sink10"), KafkaConnectId.wrap(UUID.randomUUID()))
    val params = KafkaConnectConnectionParams(TestConnect.url, Map.empty, KafkaConnectSecurity.NoSecurity, Nil, false)
    // The connector is created directly on the worker, not through the API.
    TestDb.run(KafkaConnectClient.make(params).flatMap(_.updateConnector(name, Map("connector.class" -> "FileStreamSink", "topics" -> "t", "file" -> s"$dir/d/out"))))
    val connect = newConnect("k", TestConnect.url, id)
    // This layer gets its own settings from TestDb.freshSettings rather than TestDb.layer, and it
    // is built twice below.
    val db = TestDb.freshSettings()
    val layer = ZLayer.make[KafkaConnectAutoRestartService & KafkaClusterRepository](ZLayer.succeed(db), Database.live,
      KafkaClusterRepository.live, EncryptionClient.live, KafkaClusterService.live, CertificateRepository.live, KafkaClientFactory.live,
      KafkaClientProvider.live, KafkaConnectAutoRestartService.live)
    val caller = AdminToken(UUID.randomUUID(), defaultOrg, "admin", "", None, None, None, Instant.now())
    // The first build stores the cluster with this Kafka Connect and activates a one-second
    // auto-restart for the sink; the scope closes when this returns.
    TestDb.run(ZIO.scoped(layer.build.flatMap { env =>
      env.get[KafkaClusterRepository].upsertCluster(newCluster("c10").copy(kafkaConnects = List(connect))) *>
        env.get[KafkaConnectAutoRestartService].activateOrUpdateAutoRestart(id, caller, name, 1.second)
    }))
    // Waits 3 seconds, then takes task 0's state from the worker's status endpoint with a regex,
    // or None if the pattern is absent.
    def taskState = { Thread.sleep(3000); """"tasks":\[\{"id":0,"state":"(\w+)"""".r.findFirstMatchIn(Source.fromURL(s"${TestConnect.url}/connectors/$name/status").mkString).map(_.group(1)) }
    // Still FAILED, because dir/d is missing.
    assertEquals(Some("FAILED"), taskState)
    Files.createDirectory(dir.resolve("d"))
    // Rebuilding the layer and keeping it open for 3 seconds gives the stored job time to restart
    // the task, which now finds its directory.
    TestDb.run(ZIO.scoped(layer.build *> ZIO.sleep(3.seconds)))
    assertEquals(Some("RUNNING"), taskState)

object KafkaConnectTest:
  val Base = "/public/self-serve/v2/cluster"

  def result(r: String) = s"""{"upsertResult":"$r"}"""

  /**
   * A minimal stored cluster: random id, the slug as name too, one bootstrap address and every
   * optional part empty.
   */
  def newCluster(slug: String) = EncryptedKafkaCluster(ClusterId(UUID.randomUUID()), defaultOrg, ClusterSlug(slug), ClusterName(slug),
    BootstrapServers("localhost:9092"), Map.empty, None, None, Map.empty, None, Nil, Nil, None, None)

  /** A stored Kafka Connect `slug` at `url`, with no security. */
  def newConnect(slug: String, url: String, id: KafkaConnectId = KafkaConnectId.wrap(UUID.randomUUID())) =
    EncryptedKafkaConnect(id, KafkaConnectSlug.from(slug).toOption.get, KafkaConnectName.from(slug).toOption.get,
      KafkaConnectUrl.unsafeFrom(url), Map.empty, false, KafkaConnectSecurity.NoSecurity, Map.empty)

  /**
   * Stores a cluster under the default organization directly through the repository, so API paths
   * under that slug resolve.
   */
  def cluster(slug: String): Unit = run(ZIO.serviceWithZIO[KafkaClusterRepository](_.upsertCluster(newCluster(slug))))

  private def body(kind: String, metadata: String, spec: String) = s"""{"apiVersion":"v2","kind":"$kind","metadata":$metadata,"spec":$spec}"""

  /** Kafka Connect `k` of cluster `c` on the test worker, with a basic-auth secret (the worker ignores it). */
  def connect(c: String, k: String, dry: Boolean = false) =
    // The password here is what the storage assertions in kafkaConnectClusters look for.
    val security = """{"type":"BasicAuth","username":"u","password":"s3cret"}"""
    http("PUT", s"$Base/$c/kafka-connect?dryMode=$dry", body("KafkaConnectCluster", s"""{"name":"$k","cluster":"$c"}""",
      s"""{"displayName":"K","url":"${TestConnect.url}","security":$security}"""))

  /** A file source connector on Kafka Connect k<n> of cluster c<n>, with a user label and auto-restart every `frequency` seconds. */
  def connector(method: String, c: String, name: String, frequency: String, env: String = "dev", dry: Boolean = false) =
    val labels = s"""{"env":"$env","alrelin.io/auto-restart-enabled":"true","alrelin.io/auto-restart-frequency":"$frequency"}"""
    // The connect slug is derived from the cluster slug, so "c9" gives "k9".
    val k = c.replace('c', 'k')
    // Only PUT gets the dryMode query, so a POST always writes.
    http(method, s"$Base/$c/connect/$k/connector" + (if method == "PUT" then s"?dryMode=$dry" else ""),
      body("Connector", s"""{"name":"$name","cluster":"$c","connectCluster":"$k","labels":$labels}""",
        s"""{"config":{"connector.class":"FileStreamSource","file":"/dev/null","topic":"$name"}}"""))
