package io.alrelin.admin.api.common

/** The kinds of resource served by `ApiV2Endpoints`. The case name is the `kind` written in a resource body. */
enum ResourceKind:
  case Application, ApplicationInstance, ApplicationInstancePermission, ApplicationGroup, TopicPolicy, KafkaCluster,
    KafkaConnectCluster, Connector, Subject

  /** The path segment of the kind: its name in kebab-case, e.g. "application-instance". */
  def segment: String = toString.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase
