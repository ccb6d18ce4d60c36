/*
 * Converts Kafka Connect and ksqlDB records between plain and encrypted form by passing only the
 * BasicAuth password through the EncryptionClient; every other field is copied unchanged.
 * Decryption is pure and returns an Either. Encryption is a Task because it draws a new random
 * UUID for the id as well as calling the client. KafkaClusterRepository and KafkaClusterService
 * use the decrypt side to compare and read stored records.
 */
package io.alrelin.admin.service

import io.alrelin.core.domain.cluster.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.service.crypto.EncryptionClient
import zio.{Random, Task, ZIO}

/**
 * Encrypts and decrypts the secrets of the records stored with a cluster. Only the secret fields change: the password
 * of a BasicAuth security. An encrypted record made from a record without id gets a fresh id, which the repository
 * keeps for a new record only.
 */
object EncryptionUtils:

  def decryptKafkaConnect(client: EncryptionClient, encrypted: EncryptedKafkaConnect): Either[Throwable, KafkaConnectWithId] =
    decryptConnectSecurity(client, encrypted.security).map { security =>
      KafkaConnectWithId(
        encrypted.id,
        encrypted.slug,
        encrypted.name,
        encrypted.url,
        encrypted.headers,
        encrypted.ignoreUntrustedCertificate,
        security,
        encrypted.labels
      )
    }

  def encryptKafkaConnect(client: EncryptionClient, kafkaConnect: KafkaConnect): Task[EncryptedKafkaConnect] =
    for
      // A fresh id on every call: encrypting the same record twice gives two different ids, which
      // is why the repository compares records with their ids removed and keeps the stored one.
      id       <- Random.nextUUID
      security <- encryptConnectSecurity(client, kafkaConnect.security)
    yield EncryptedKafkaConnect(
      KafkaConnectId.wrap(id),
      kafkaConnect.slug,
      kafkaConnect.name,
      kafkaConnect.url,
      kafkaConnect.headers,
      kafkaConnect.ignoreUntrustedCertificate,
      security,
      kafkaConnect.labels
    )

  /**
   * Curried so it can be handed straight to `traverse`, as KafkaClusterService does.
   */
  def decryptKsqlDB(client: EncryptionClient)(encrypted: EncryptedKsqlDB): Either[Throwable, KsqlDBWithId] =
    decryptKsqlDBSecurity(client, encrypted.security).map { security =>
      KsqlDBWithId(encrypted.id, encrypted.slug, encrypted.url, security, encrypted.ignoreUntrustedCertificate)
    }

  /**
   * Draws a fresh id just like encryptKafkaConnect, so ids again differ between calls.
   */
  def encryptKsqlDB(client: EncryptionClient)(ksqlDB: KsqlDB): Task[EncryptedKsqlDB] =
    for
      id       <- Random.nextUUID
      security <- encryptKsqlDBSecurity(client, ksqlDB.security)
    yield EncryptedKsqlDB(id, ksqlDB.slug, ksqlDB.url, security, ksqlDB.ignoreUntrustedCertificate)

  /**
   * The username stays in plain text; only the password goes through the client.
   */
  private def decryptConnectSecurity(client: EncryptionClient, security: KafkaConnectSecurity): Either[Throwable, KafkaConnectSecurity] =
    security match
      case KafkaConnectSecurity.NoSecurity                    => Right(KafkaConnectSecurity.NoSecurity)
      case KafkaConnectSecurity.BasicAuth(username, password) =>
        client.decrypt(password).map(KafkaConnectSecurity.BasicAuth(username, _))

  private def encryptConnectSecurity(client: EncryptionClient, security: KafkaConnectSecurity): Task[KafkaConnectSecurity] =
    security match
      case KafkaConnectSecurity.NoSecurity                    => ZIO.succeed(KafkaConnectSecurity.NoSecurity)
      case KafkaConnectSecurity.BasicAuth(username, password) =>
        client.encrypt(password).map(KafkaConnectSecurity.BasicAuth(username, _))

  private def decryptKsqlDBSecurity(client: EncryptionClient, security: KsqlDBSecurity): Either[Throwable, KsqlDBSecurity] =
    security match
      case KsqlDBSecurity.NoSecurity                    => Right(KsqlDBSecurity.NoSecurity)
      case KsqlDBSecurity.BasicAuth(username, password) => client.decrypt(password).map(KsqlDBSecurity.BasicAuth(username, _))

  private def encryptKsqlDBSecurity(client: EncryptionClient, security: KsqlDBSecurity): Task[KsqlDBSecurity] =
    security match
      case KsqlDBSecurity.NoSecurity                    => ZIO.succeed(KsqlDBSecurity.NoSecurity)
      case KsqlDBSecurity.BasicAuth(username, password) => client.encrypt(password).map(KsqlDBSecurity.BasicAuth(username, _))
