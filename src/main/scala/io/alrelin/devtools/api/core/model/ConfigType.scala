package io.alrelin.devtools.api.core.model

import org.apache.kafka.clients.admin.ConfigEntry

/** The value type of a Kafka config entry, as kafka-clients' `ConfigEntry.ConfigType` reports it. */
enum ConfigType:
  case UNKNOWN, BOOLEAN, STRING, INT, SHORT, LONG, DOUBLE, LIST, CLASS, PASSWORD

object ConfigType:
  def fromKafka(t: ConfigEntry.ConfigType): ConfigType = ConfigType.valueOf(t.name)

/** Where the value of a Kafka config entry comes from, as kafka-clients' `ConfigEntry.ConfigSource` reports it. */
enum SourceConfig:
  case DYNAMIC_TOPIC_CONFIG, DYNAMIC_BROKER_LOGGER_CONFIG, DYNAMIC_BROKER_CONFIG, DYNAMIC_DEFAULT_BROKER_CONFIG,
    DYNAMIC_CLIENT_METRICS_CONFIG, DYNAMIC_GROUP_CONFIG, STATIC_BROKER_CONFIG, DEFAULT_CONFIG, UNKNOWN

object SourceConfig:
  def fromKafka(s: ConfigEntry.ConfigSource): SourceConfig = SourceConfig.valueOf(s.name)
