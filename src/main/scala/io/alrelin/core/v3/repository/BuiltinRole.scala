package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId

/** The roles the RBAC store defines for every realm, each known by its role id. */
enum BuiltinRole(val id: RoleId):
  case TopicConsume           extends BuiltinRole(RoleId("topicConsume"))
  case TopicProduce           extends BuiltinRole(RoleId("topicProduce"))
  case TopicViewConfig        extends BuiltinRole(RoleId("topicViewConfig"))
  case SubjectView            extends BuiltinRole(RoleId("subjectView"))
  case KafkaConnectViewConfig extends BuiltinRole(RoleId("kafkaConnectViewConfig"))
  case KafkaConnectEditConfig extends BuiltinRole(RoleId("kafkaConnectEditConfig"))
