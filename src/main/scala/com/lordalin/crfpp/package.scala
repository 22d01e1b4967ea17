/*
 * Type aliases for sentences, plus helpers that collect options all-or-nothing and run code on a
 * resource that is then closed.
 */
package com.lordalin

package object crfpp {
  type Label = String
  type Sentence = Seq[Token]
  type LabeledSentence = Seq[LabeledToken]
  type UnlabeledSentence = Seq[UnlabeledToken]

  // Some of all values if every option is defined, otherwise None
  def joinOptions[A](options: Seq[Option[A]]): Option[Seq[A]] = {
    @annotation.tailrec
    def impl(options: Seq[Option[A]], accumulator: Seq[A]): Option[Seq[A]] = {
      // An empty input yields Some of an empty sequence.
      if (options.isEmpty) Some(accumulator)
      else options.head match {
        case Some(x) => impl(options.tail, accumulator :+ x)
        case None => None
      }
    }
    impl(options, IndexedSeq())
  }

  def open[A <: AutoCloseable, B](closeableFn: => A)(fn: A => B): B = {
    val closeable = closeableFn
    // Close runs even when fn throws.
    try { fn(closeable) }
    finally { closeable.close() }
  }
}
