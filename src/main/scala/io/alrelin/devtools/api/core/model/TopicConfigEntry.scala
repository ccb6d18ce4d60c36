package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.cluster.{TopicConfigKey, TopicConfigValue}

/**
 * One config entry of a topic.
 *
 * @param isTopicOverride true when the value is set on the topic itself, rather than inherited from the broker or the default
 * @param brokerKeyName   the broker config that gives the value when the topic does not set it
 * @param defaultValue    Kafka's default when neither the topic nor the broker sets it
 */
final case class TopicConfigEntry(
    key: TopicConfigKey,
    value: Option[TopicConfigValue],
    configType: ConfigType,
    isTopicOverride: Boolean,
    source: SourceConfig,
    brokerKeyName: Option[String],
    defaultValue: Option[TopicConfigValue],
    isSensitive: Boolean
)

object TopicConfigEntry:
  /** Entries are ordered by key; a topic has one entry per key. */
  given Ordering[TopicConfigEntry] = Ordering.by[TopicConfigEntry, String](_.key)
