/*
 * Holds a topic's config entries in a set ordered by key, plus static tables built from
 * kafka-clients' TopicConfig constants. The tables give the keys a topic may set with their
 * documentation, the broker setting each key falls back to, and each key's default value. The
 * three tables are keyed by the same constant strings, so a key found in one can be looked up in
 * the others. The set takes its ordering from the given in TopicConfigEntry's companion, so
 * collect and exists walk the entries in key order.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.cluster.{TopicConfigKey, TopicConfigValue}
import org.apache.kafka.common.config.TopicConfig

import scala.collection.immutable.SortedSet

/** The config entries of a topic, ordered by key. */
final case class TopicConfigs(entries: SortedSet[TopicConfigEntry]):
  /**
   * The list keeps the set's key order. For example, entries for retention.ms and cleanup.policy
   * collect with cleanup.policy first.
   */
  def collect[B](pf: PartialFunction[TopicConfigEntry, B]): List[B] = entries.toList.collect(pf)

  /**
   * False for an empty set.
   */
  def exists(p: TopicConfigEntry => Boolean): Boolean = entries.exists(p)

object TopicConfigs:
  /**
   * The empty set still carries the ordering by key, so entries added to it later stay sorted.
   */
  val empty: TopicConfigs = TopicConfigs(SortedSet.empty[TopicConfigEntry])

  /**
   * The topic-level configs a topic may set, with their documentation, from kafka-clients' TopicConfig.
   * `message.downconversion.enable` is left out: Kafka 4 no longer knows it.
   */
  val availableKeysAndDoc: Map[TopicConfigKey, String] =
    // The pairs are built as raw strings and only turned into keys at the end; toMap would keep
    // the last doc if a key were listed twice. This table and defaultValues hold the same 31 keys.
    // brokerKeyNames holds 28 of them and lacks remote storage enable, remote log copy disable and
    // remote log delete on disable, so brokerKeyName gives None for those three and for any key
    // outside the tables. brokerKeyNames is keyed by plain strings and is looked up with the
    // TopicConfigKey itself.
    List(
      TopicConfig.SEGMENT_BYTES_CONFIG                   -> TopicConfig.SEGMENT_BYTES_DOC,
      TopicConfig.SEGMENT_MS_CONFIG                      -> TopicConfig.SEGMENT_MS_DOC,
      TopicConfig.SEGMENT_JITTER_MS_CONFIG               -> TopicConfig.SEGMENT_JITTER_MS_DOC,
      TopicConfig.SEGMENT_INDEX_BYTES_CONFIG             -> TopicConfig.SEGMENT_INDEX_BYTES_DOC,
      TopicConfig.FLUSH_MESSAGES_INTERVAL_CONFIG         -> TopicConfig.FLUSH_MESSAGES_INTERVAL_DOC,
      TopicConfig.FLUSH_MS_CONFIG                        -> TopicConfig.FLUSH_MS_DOC,
      TopicConfig.RETENTION_BYTES_CONFIG                 -> TopicConfig.RETENTION_BYTES_DOC,
      TopicConfig.RETENTION_MS_CONFIG                    -> TopicConfig.RETENTION_MS_DOC,
      TopicConfig.REMOTE_LOG_STORAGE_ENABLE_CONFIG       -> TopicConfig.REMOTE_LOG_STORAGE_ENABLE_DOC,
      TopicConfig.LOCAL_LOG_RETENTION_MS_CONFIG          -> TopicConfig.LOCAL_LOG_RETENTION_MS_DOC,
      TopicConfig.LOCAL_LOG_RETENTION_BYTES_CONFIG       -> TopicConfig.LOCAL_LOG_RETENTION_BYTES_DOC,
      TopicConfig.REMOTE_LOG_COPY_DISABLE_CONFIG         -> TopicConfig.REMOTE_LOG_COPY_DISABLE_DOC,
      TopicConfig.REMOTE_LOG_DELETE_ON_DISABLE_CONFIG    -> TopicConfig.REMOTE_LOG_DELETE_ON_DISABLE_DOC,
      TopicConfig.MAX_MESSAGE_BYTES_CONFIG               -> TopicConfig.MAX_MESSAGE_BYTES_DOC,
      TopicConfig.INDEX_INTERVAL_BYTES_CONFIG            -> TopicConfig.INDEX_INTERVAL_BYTES_DOC,
      TopicConfig.FILE_DELETE_DELAY_MS_CONFIG            -> TopicConfig.FILE_DELETE_DELAY_MS_DOC,
      TopicConfig.DELETE_RETENTION_MS_CONFIG             -> TopicConfig.DELETE_RETENTION_MS_DOC,
      TopicConfig.MIN_COMPACTION_LAG_MS_CONFIG           -> TopicConfig.MIN_COMPACTION_LAG_MS_DOC,
      TopicConfig.MAX_COMPACTION_LAG_MS_CONFIG           -> TopicConfig.MAX_COMPACTION_LAG_MS_DOC,
      TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_CONFIG       -> TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_DOC,
      TopicConfig.CLEANUP_POLICY_CONFIG                  -> TopicConfig.CLEANUP_POLICY_DOC,
      TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG  -> TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_DOC,
      TopicConfig.MIN_IN_SYNC_REPLICAS_CONFIG            -> TopicConfig.MIN_IN_SYNC_REPLICAS_DOC,
      TopicConfig.COMPRESSION_TYPE_CONFIG                -> TopicConfig.COMPRESSION_TYPE_DOC,
      TopicConfig.COMPRESSION_GZIP_LEVEL_CONFIG          -> TopicConfig.COMPRESSION_GZIP_LEVEL_DOC,
      TopicConfig.COMPRESSION_LZ4_LEVEL_CONFIG           -> TopicConfig.COMPRESSION_LZ4_LEVEL_DOC,
      TopicConfig.COMPRESSION_ZSTD_LEVEL_CONFIG          -> TopicConfig.COMPRESSION_ZSTD_LEVEL_DOC,
      TopicConfig.PREALLOCATE_CONFIG                     -> TopicConfig.PREALLOCATE_DOC,
      TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG          -> TopicConfig.MESSAGE_TIMESTAMP_TYPE_DOC,
      TopicConfig.MESSAGE_TIMESTAMP_BEFORE_MAX_MS_CONFIG -> TopicConfig.MESSAGE_TIMESTAMP_BEFORE_MAX_MS_DOC,
      TopicConfig.MESSAGE_TIMESTAMP_AFTER_MAX_MS_CONFIG  -> TopicConfig.MESSAGE_TIMESTAMP_AFTER_MAX_MS_DOC
    ).map((key, doc) => TopicConfigKey.unsafe(key) -> doc).toMap

  /** The broker configs that give a topic config its value when the topic does not set it (Kafka 4.1). */
  private val brokerKeyNames: Map[String, String] = Map(
    TopicConfig.SEGMENT_BYTES_CONFIG                   -> "log.segment.bytes",
    TopicConfig.SEGMENT_MS_CONFIG                      -> "log.roll.ms",
    TopicConfig.SEGMENT_JITTER_MS_CONFIG               -> "log.roll.jitter.ms",
    TopicConfig.SEGMENT_INDEX_BYTES_CONFIG             -> "log.index.size.max.bytes",
    TopicConfig.FLUSH_MESSAGES_INTERVAL_CONFIG         -> "log.flush.interval.messages",
    TopicConfig.FLUSH_MS_CONFIG                        -> "log.flush.interval.ms",
    TopicConfig.RETENTION_BYTES_CONFIG                 -> "log.retention.bytes",
    TopicConfig.RETENTION_MS_CONFIG                    -> "log.retention.ms",
    TopicConfig.LOCAL_LOG_RETENTION_MS_CONFIG          -> "log.local.retention.ms",
    TopicConfig.LOCAL_LOG_RETENTION_BYTES_CONFIG       -> "log.local.retention.bytes",
    TopicConfig.MAX_MESSAGE_BYTES_CONFIG               -> "message.max.bytes",
    TopicConfig.INDEX_INTERVAL_BYTES_CONFIG            -> "log.index.interval.bytes",
    TopicConfig.FILE_DELETE_DELAY_MS_CONFIG            -> "log.segment.delete.delay.ms",
    TopicConfig.DELETE_RETENTION_MS_CONFIG             -> "log.cleaner.delete.retention.ms",
    TopicConfig.MIN_COMPACTION_LAG_MS_CONFIG           -> "log.cleaner.min.compaction.lag.ms",
    TopicConfig.MAX_COMPACTION_LAG_MS_CONFIG           -> "log.cleaner.max.compaction.lag.ms",
    TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_CONFIG       -> "log.cleaner.min.cleanable.ratio",
    TopicConfig.CLEANUP_POLICY_CONFIG                  -> "log.cleanup.policy",
    TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG  -> "unclean.leader.election.enable",
    TopicConfig.MIN_IN_SYNC_REPLICAS_CONFIG            -> "min.insync.replicas",
    TopicConfig.COMPRESSION_TYPE_CONFIG                -> "compression.type",
    TopicConfig.COMPRESSION_GZIP_LEVEL_CONFIG          -> "compression.gzip.level",
    TopicConfig.COMPRESSION_LZ4_LEVEL_CONFIG           -> "compression.lz4.level",
    TopicConfig.COMPRESSION_ZSTD_LEVEL_CONFIG          -> "compression.zstd.level",
    TopicConfig.PREALLOCATE_CONFIG                     -> "log.preallocate",
    TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG          -> "log.message.timestamp.type",
    TopicConfig.MESSAGE_TIMESTAMP_BEFORE_MAX_MS_CONFIG -> "log.message.timestamp.before.max.ms",
    TopicConfig.MESSAGE_TIMESTAMP_AFTER_MAX_MS_CONFIG  -> "log.message.timestamp.after.max.ms"
  )

  /** None for the configs that only a topic sets, such as `remote.storage.enable`. */
  def brokerKeyName(key: TopicConfigKey): Option[String] = brokerKeyNames.get(key)

  /** Kafka's default value of each topic config (Kafka 4.1); the remote storage switches default to false. */
  val defaultValues: Map[TopicConfigKey, TopicConfigValue] =
    // Every value is stored as text, in the form a broker reports it: Long.MaxValue becomes
    // "9223372036854775807", and the cleanup policy is taken from Kafka's own
    // CLEANUP_POLICY_DELETE constant. Because the keys match availableKeysAndDoc one for one,
    // defaultValues.get finds a value for every key a topic may set. Values are wrapped with
    // TopicConfigValue.unsafe after the list is built, and toMap would keep the last value if a
    // key were repeated.
    List(
      TopicConfig.SEGMENT_BYTES_CONFIG                   -> "1073741824",
      TopicConfig.SEGMENT_MS_CONFIG                      -> "604800000",
      TopicConfig.SEGMENT_JITTER_MS_CONFIG               -> "0",
      TopicConfig.SEGMENT_INDEX_BYTES_CONFIG             -> "10485760",
      TopicConfig.FLUSH_MESSAGES_INTERVAL_CONFIG         -> Long.MaxValue.toString,
      TopicConfig.FLUSH_MS_CONFIG                        -> Long.MaxValue.toString,
      TopicConfig.RETENTION_BYTES_CONFIG                 -> "-1",
      TopicConfig.RETENTION_MS_CONFIG                    -> "604800000",
      TopicConfig.REMOTE_LOG_STORAGE_ENABLE_CONFIG       -> "false",
      TopicConfig.LOCAL_LOG_RETENTION_MS_CONFIG          -> "-2",
      TopicConfig.LOCAL_LOG_RETENTION_BYTES_CONFIG       -> "-2",
      TopicConfig.REMOTE_LOG_COPY_DISABLE_CONFIG         -> "false",
      TopicConfig.REMOTE_LOG_DELETE_ON_DISABLE_CONFIG    -> "false",
      TopicConfig.MAX_MESSAGE_BYTES_CONFIG               -> "1048588",
      TopicConfig.INDEX_INTERVAL_BYTES_CONFIG            -> "4096",
      TopicConfig.FILE_DELETE_DELAY_MS_CONFIG            -> "60000",
      TopicConfig.DELETE_RETENTION_MS_CONFIG             -> "86400000",
      TopicConfig.MIN_COMPACTION_LAG_MS_CONFIG           -> "0",
      TopicConfig.MAX_COMPACTION_LAG_MS_CONFIG           -> Long.MaxValue.toString,
      TopicConfig.MIN_CLEANABLE_DIRTY_RATIO_CONFIG       -> "0.5",
      TopicConfig.CLEANUP_POLICY_CONFIG                  -> TopicConfig.CLEANUP_POLICY_DELETE,
      TopicConfig.UNCLEAN_LEADER_ELECTION_ENABLE_CONFIG  -> "false",
      TopicConfig.MIN_IN_SYNC_REPLICAS_CONFIG            -> "1",
      TopicConfig.COMPRESSION_TYPE_CONFIG                -> "producer",
      TopicConfig.COMPRESSION_GZIP_LEVEL_CONFIG          -> "-1",
      TopicConfig.COMPRESSION_LZ4_LEVEL_CONFIG           -> "9",
      TopicConfig.COMPRESSION_ZSTD_LEVEL_CONFIG          -> "3",
      TopicConfig.PREALLOCATE_CONFIG                     -> "false",
      TopicConfig.MESSAGE_TIMESTAMP_TYPE_CONFIG          -> "CreateTime",
      TopicConfig.MESSAGE_TIMESTAMP_BEFORE_MAX_MS_CONFIG -> Long.MaxValue.toString,
      TopicConfig.MESSAGE_TIMESTAMP_AFTER_MAX_MS_CONFIG  -> "3600000"
    ).map((key, value) => TopicConfigKey.unsafe(key) -> TopicConfigValue.unsafe(value)).toMap
