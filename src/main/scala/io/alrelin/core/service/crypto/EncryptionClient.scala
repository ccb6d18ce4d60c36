package io.alrelin.core.service.crypto

import zio.Task

/** Encrypts the secrets that are stored with the clusters, and decrypts them. */
trait EncryptionClient:
  def encrypt(plain: String): Task[String]
  def decrypt(cipher: String): Either[Throwable, String]
