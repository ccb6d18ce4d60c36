package io.alrelin.core.service.crypto

import zio.{Task, TaskLayer, ZIO, ZLayer}

import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.{GCMParameterSpec, SecretKeySpec}
import scala.util.Try

/** Encrypts the secrets that are stored with the clusters, and decrypts them. */
trait EncryptionClient:
  def encrypt(plain: String): Task[String]
  def decrypt(cipher: String): Either[Throwable, String]

object EncryptionClient:
  /** The key when ENCRYPTION_KEY is not set: for local tries only. */
  private val LocalKey = "alrelin-local-default-secret-key".getBytes(UTF_8)

  /** The key from the ENCRYPTION_KEY setting (base64 of 32 bytes), or the local default. */
  val live: TaskLayer[EncryptionClient] = ZLayer(
    ZIO.attempt(EncryptionClientLive(sys.env.get("ENCRYPTION_KEY").fold(LocalKey)(Base64.getDecoder.decode(_))))
  )

/** AES-256-GCM; a value is encrypted as the base64 of a random 12-byte IV followed by the cipher text and tag. */
final case class EncryptionClientLive(key: Array[Byte]) extends EncryptionClient:
  require(key.length == 32, "The encryption key must be 32 bytes")
  private val secretKey = SecretKeySpec(key, "AES")
  private val random    = SecureRandom()

  private def cipher(mode: Int, iv: GCMParameterSpec) =
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(mode, secretKey, iv)
    c

  def encrypt(plain: String): Task[String] = ZIO.attempt {
    val iv = new Array[Byte](12)
    random.nextBytes(iv)
    Base64.getEncoder.encodeToString(iv ++ cipher(Cipher.ENCRYPT_MODE, GCMParameterSpec(128, iv)).doFinal(plain.getBytes(UTF_8)))
  }

  def decrypt(value: String): Either[Throwable, String] = Try {
    val bytes = Base64.getDecoder.decode(value)
    String(cipher(Cipher.DECRYPT_MODE, GCMParameterSpec(128, bytes, 0, 12)).doFinal(bytes, 12, bytes.length - 12), UTF_8)
  }.toEither
