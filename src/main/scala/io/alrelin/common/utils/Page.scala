package io.alrelin.common.utils

import io.circe.{Decoder, Encoder}

/**
 * One page of a list: `items` are the elements of page `page` (counted from 1), `perPage` the page size,
 * `totalPages` and `totalElements` describe the whole list.
 */
final case class Page[A](items: List[A], page: Int, totalPages: Int, perPage: Int, totalElements: Long)

object Page:
  /** Cuts page `page` (from 1) of `perPage` elements out of `all`, kept in the given order. */
  def build[A](all: List[A], page: Int, perPage: Int): Page[A] =
    val size       = perPage.max(1)
    val number     = page.max(1)
    val total      = all.size
    val totalPages = (total + size - 1) / size
    Page(all.slice((number - 1) * size, number * size), number, totalPages, size, total.toLong)

  given encoder[A: Encoder]: Encoder.AsObject[Page[A]] =
    Encoder.forProduct5("items", "page", "totalPages", "perPage", "totalElements")(p =>
      (p.items, p.page, p.totalPages, p.perPage, p.totalElements)
    )

  given decoder[A: Decoder]: Decoder[Page[A]] =
    Decoder.forProduct5("items", "page", "totalPages", "perPage", "totalElements")(Page.apply[A])
