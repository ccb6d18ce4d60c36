package io.alrelin.testkit

import org.apache.kafka.common.test.{KafkaClusterTestKit, TestKitNodes}

import java.nio.file.Files

/** One in-process Kafka broker per JVM (KRaft, broker and controller in one node, ACL authorizer on, PLAINTEXT on a
  * free port), started at first use and stopped with the JVM. The anonymous PLAINTEXT principal is a super user. */
object TestKafka:
  private lazy val cluster: KafkaClusterTestKit =
    val kit = KafkaClusterTestKit
      // A directory of its own: the default one is deleted by a JVM-exit hook of Kafka's test utilities, which can run
      // while the broker still writes there, and the broker then halts the JVM with a failure code.
      .Builder(TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1)
        .setBaseDirectory(Files.createTempDirectory("kafka")).build())
      .setConfigProp("authorizer.class.name", "org.apache.kafka.metadata.authorizer.StandardAuthorizer")
      .setConfigProp("super.users", "User:ANONYMOUS")
      .setDeleteOnClose(true)
      .build()
    sys.addShutdownHook(kit.close())
    kit.format()
    kit.startup()
    kit.waitForReadyBrokers()
    kit

  lazy val bootstrapServers: String = cluster.bootstrapServers()

  /** Runs the broker until stopped, for a person trying the program. */
  def main(args: Array[String]): Unit =
    println(s"Kafka broker on $bootstrapServers (Ctrl-C stops it)")
    Thread.currentThread.join()
