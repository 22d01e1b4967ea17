/*
 * Reads labeled sentences and feature templates from text readers. Sentences stream lazily, each a
 * block of token lines ended by a blank line, with hasNext peeking ahead and closing the reader at
 * end of input; templates are read eagerly, one per non-blank line.
 */
package com.lordalin.crfpp

import java.io.{BufferedReader, Reader}

import scala.collection.Iterator

object FileFormats {
  def parseFeatureFile(underlyingReader: Reader) = new Iterator[LabeledSentence] {
    val reader = new BufferedReader(underlyingReader)
    var hasReachedEndOfFile = false

    def hasNext: Boolean = {
      if (!hasReachedEndOfFile) {
        // Peek one character to detect the end of the file
        reader.mark(2)
        // Once the flag is set, hasNext returns false without touching the closed reader again.
        hasReachedEndOfFile = reader.read() == -1
        reader.reset()

        if (hasReachedEndOfFile) {
          reader.close()
        }
      }
      !hasReachedEndOfFile
    }

    def next(): LabeledSentence = {
      val builder = IndexedSeq.newBuilder[LabeledToken]

      /* Read lines until the sentence separator, i.e. a whitespace-only line */
      var line: String = reader.readLine()
      // Two blank lines in a row give an empty sentence, because the loop stops at the first one.
      while (line != null && !isLineWhitespace(line)) {
        val columns = line.trim().split("\\s+")
        // A line "the DT B-NP" gives features the and DT, with label B-NP.
        builder += new LabeledToken(columns.init.toIndexedSeq, columns.last)
        line = reader.readLine()
      }
      builder.result()
    }
  }

  def parseTemplateFile(underlyingReader: Reader): Seq[FeatureFunction] = {
    open(new BufferedReader(underlyingReader)) { reader =>
      val builder = IndexedSeq.newBuilder[FeatureFunction]
      var line = reader.readLine()
      while (line != null) {
        if (!isLineWhitespace(line)) {
          builder += FeatureFunction.parse(line.trim()).get
        }
        line = reader.readLine()
      }
      builder.result()
    }
  }

  private[this] val AllWhitespaceRegex = """^[\s]*$""".r
  private[this] def isLineWhitespace(line: String) = AllWhitespaceRegex.findFirstIn(line).isDefined
}
