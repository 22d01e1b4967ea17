/*
 * Tests the conversion pipeline end to end through Converter.main, then its parts: the feature and
 * template file parsers, unigram and bigram feature functions on an unlabeled sentence, and the
 * joinOptions and open helpers. Each test builds its own input; only tempFile is shared.
 */
package com.lordalin.crfpp

import java.io.{ByteArrayOutputStream, StringReader}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class CrfppTest {

  /**
   * Converter.main takes file paths, so content is written as UTF-8 to a temporary file deleted on
   * JVM exit and its path string is returned.
   */
  private def tempFile(content: String): String = {
    val path = Files.createTempFile("crfpp", ".txt")
    path.toFile.deleteOnExit()
    Files.write(path, content.getBytes("UTF-8")).toString
  }

  @Test def converterPrintsOneLinePerTokenAndAnEmptyLineAfterEachSentence(): Unit = {
    // The whitespace-only line " \t" ends the first sentence, so "d D w" starts a second one.
    val data = tempFile("a A x\nb B y\nc C z\n \t\nd D w\n")
    val template = tempFile("U0:%x[-1,0]\nU1:%x[0,0]\nU2:%x[1,0]\nU3:%x[-1,0]/%x[0,0]\nU4:%x[0,1]\n\nB\nB1:%x[0,1]\n")
    val out = new ByteArrayOutputStream()
    // Console.withOut captures what the converter prints. In the expected text, the first token of
    // a sentence has no U0 or U3 because offset -1 falls outside the sentence, the last token has
    // no U2, and bigrams at a sentence start use NO_PREVIOUS_TOKEN.
    Console.withOut(out) { Converter.main(Array(data, template)) }
    assertEquals(Seq(
      "a x fv={U1:a},cl={x} fv={U2:b},cl={x} fv={U4:A},cl={x} fv={B},pl={NO_PREVIOUS_TOKEN},cl={x} fv={B1:A},pl={NO_PREVIOUS_TOKEN},cl={x}",
      "b y fv={U0:a},cl={y} fv={U1:b},cl={y} fv={U2:c},cl={y} fv={U3:a/b},cl={y} fv={U4:B},cl={y} fv={B},pl={x},cl={y} fv={B1:B},pl={x},cl={y}",
      "c z fv={U0:b},cl={z} fv={U1:c},cl={z} fv={U3:b/c},cl={z} fv={U4:C},cl={z} fv={B},pl={y},cl={z} fv={B1:C},pl={y},cl={z}",
      "",
      "d w fv={U1:d},cl={w} fv={U4:D},cl={w} fv={B},pl={NO_PREVIOUS_TOKEN},cl={w} fv={B1:D},pl={NO_PREVIOUS_TOKEN},cl={w}",
      "",
      ""
    ).mkString(System.lineSeparator), out.toString("UTF-8"))
  }

  @Test def featureFileGivesSentencesOfFeaturesAndLabels(): Unit = {
    val sentences = FileFormats.parseFeatureFile(new StringReader("a A x\nb B y\n\t\nc C z\n")).toList
    assertEquals(List(
      Seq(LabeledToken(Seq("a", "A"), "x"), LabeledToken(Seq("b", "B"), "y")),
      Seq(LabeledToken(Seq("c", "C"), "z"))
    ), sentences)
    // A one-column row after a two-column row must raise IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException],
      () => FileFormats.parseFeatureFile(new StringReader("a x\nlonely\n")).toList)
  }

  @Test def templateFileSkipsBlankLinesAndRefusesOtherKinds(): Unit = {
    // Each %x[row,col] becomes %s in the format and a Template(row offset, column), in order of
    // appearance.
    assertEquals(Seq(
      UnigramFeatureFunction("U0:%s", Seq(Template(-1, 0))),
      BigramFeatureFunction("B", Seq()),
      UnigramFeatureFunction("U1:%s/%s", Seq(Template(0, 1), Template(1, 0)))
    ), FileFormats.parseTemplateFile(new StringReader("U0:%x[-1,0]\n\n  \nB\nU1:%x[0,1]/%x[1,0]\n")))
    val message = "First character of feature string is not 'U' or 'B'"
    assertEquals(message, assertThrows(classOf[Exception],
      () => FileFormats.parseTemplateFile(new StringReader("U0:%x[0,0]\nX:%x[0,0]\n"))).getMessage)
    assertTrue(FeatureFunction.parse("X:%x[0,0]").isFailure)
  }

  @Test def featuresOfAnUnlabeledSentenceTakeCandidateLabels(): Unit = {
    val sentence = Seq(LabeledToken(Seq("a", "A"), "x"), LabeledToken(Seq("b", "B"), "y")).map(_.toUnlabeled)
    val unigram = UnigramFeatureFunction("U:%s/%s", Seq(Template(0, 0), Template(1, 1)))
    // Token 1 column 1 supplies "B"; at position 1 the +1 offset is out of range, giving None.
    assertEquals("fv={U:a/B},cl={L}", unigram(sentence, 0).get("L"))
    assertEquals(None, unigram(sentence, 1))
    val bigram = BigramFeatureFunction("B:%s", Seq(Template(-1, 1)))
    // The bigram result is applied first to the previous label, then to the current one.
    assertEquals("fv={B:A},pl={P},cl={C}", bigram(sentence, 1).get("P")("C"))
    assertEquals(None, bigram(sentence, 0))
  }

  @Test def joinOptionsNeedsEveryOption(): Unit = {
    assertEquals(Some(Seq(1, 2)), joinOptions(Seq(Some(1), Some(2))))
    assertEquals(None, joinOptions(Seq(Some(1), None, Some(2))))
    assertEquals(Some(Seq()), joinOptions(Seq()))
  }

  @Test def openClosesWhenTheFunctionThrows(): Unit = {
    var closed = false
    // The exception must propagate, yet close still runs.
    assertThrows(classOf[IllegalStateException],
      () => open(new AutoCloseable { def close(): Unit = closed = true }) { _ => throw new IllegalStateException() })
    assertTrue(closed)
  }
}
