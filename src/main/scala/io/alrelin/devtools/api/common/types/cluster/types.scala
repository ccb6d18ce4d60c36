/*
 * Named subtypes over String and Int for topic names, partition counts, replication factors, and
 * topic config keys and values, each paired with a type alias.
 */
package io.alrelin.devtools.api.common.types.cluster

import io.alrelin.core.domain.values.{IntSubtype, StringSubtype}

object TopicName extends StringSubtype
type TopicName = TopicName.Type

object PartitionsCount extends IntSubtype
type PartitionsCount = PartitionsCount.Type

object ReplicationFactor extends IntSubtype
type ReplicationFactor = ReplicationFactor.Type

object TopicConfigKey extends StringSubtype
type TopicConfigKey = TopicConfigKey.Type

object TopicConfigValue extends StringSubtype
type TopicConfigValue = TopicConfigValue.Type
