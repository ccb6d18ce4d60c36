package io.alrelin.testkit

import org.apache.kafka.connect.cli.ConnectStandalone

import java.nio.file.Files
import scala.jdk.CollectionConverters.*

/** One in-process Kafka Connect worker per JVM (standalone herder, offsets in a temporary file) on TestKafka's broker,
  * with the connect-file connectors from the class path and its REST API on a free port; stopped with the JVM. */
object TestConnect:
  lazy val url: String =
    val connect = ConnectStandalone().startConnect(Map(
      "bootstrap.servers"            -> TestKafka.bootstrapServers,
      "listeners"                    -> "http://localhost:0",
      "plugin.discovery"             -> "service_load",
      "key.converter"                -> "org.apache.kafka.connect.storage.StringConverter",
      "value.converter"              -> "org.apache.kafka.connect.storage.StringConverter",
      "offset.storage.file.filename" -> Files.createTempFile("connect", ".offsets").toString
    ).asJava)
    sys.addShutdownHook(connect.stop())
    connect.rest().advertisedUrl().toString.stripSuffix("/")

  /** Runs a broker and a worker on it until stopped, for a person trying the program. */
  def main(args: Array[String]): Unit =
    println(s"Kafka broker on ${TestKafka.bootstrapServers}, Kafka Connect worker on $url (Ctrl-C stops them)")
    Thread.currentThread.join()
